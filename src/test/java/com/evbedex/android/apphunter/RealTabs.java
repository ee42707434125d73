package com.evbedex.android.apphunter;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): Robolectric's own TabHost, TabSpec and TabActivity shadows keep a
 * tab list of their own, outside the TabWidget of the layout. These empty shadows take their place
 * so that the framework's real tab code runs, as on a device.
 */
public class RealTabs
{
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec
	{
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup
	{
	}
}
