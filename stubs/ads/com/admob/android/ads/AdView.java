package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's ad view, which can't be had: a plain box in the layout's
 * backgroundColor where the ad would be. It fetches and shows no ads.
 */
public class AdView extends View
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setBackgroundColor(attrs.getAttributeIntValue("http://schemas.android.com/apk/res/" + context.getPackageName(), "backgroundColor", Color.GRAY));
	}
}
