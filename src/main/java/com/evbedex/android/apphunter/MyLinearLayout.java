/*
 * A list-row view that keeps references to its icon, rating, price, title and description children
 * and switches them between a normal item layout and a centered message layout. The children are
 * looked up by id only when init() runs, so it must be called after they exist (for example after
 * inflation); until then the fields are null and SetEmpty, SetMsgMode or SetItemMode throw a
 * NullPointerException. Clicking the inner layout reads the item position from its parent's tag,
 * stores it on the owning activity and opens dialog 8.
 */
package com.evbedex.android.apphunter;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

class MyLinearLayout extends LinearLayout 
{
	/*
	 * fields
	 */
    ImageView ivIcon;    
    ImageView ivRating;
    TextView tvPrice;
    TextView tvTitle;
    TextView tvDescription;

    
    /*
     * private fields
     */
    private LinearLayout ll;
    private LinearLayout ll2;
    
    /*
     * owning activity
     */
    TabbedBaseActivity mA;
    
    /*
     * constructor
     */
	public MyLinearLayout(Context context) 
	{	
		super(context); 
		// The cast means this view can only be created with a TabbedBaseActivity as its context;
		// any other context throws ClassCastException.
		mA = (TabbedBaseActivity)context;
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs) 
	{	
		super(context, attrs); 
		mA = (TabbedBaseActivity)context;
	}

	void init()
	{
		// ConstructMyLinearLayout ignores its parameter and finds children with this view's
		// findViewById.
		ConstructMyLinearLayout(mA);
	}
	
	/*
     * methods
     */
	private void ConstructMyLinearLayout(Context context) 
	{
		ll = (LinearLayout) findViewById(R.id.ll);
		ivIcon = (ImageView) findViewById(R.id.ivicon);
		ivRating = (ImageView) findViewById(R.id.ivrating);
		tvPrice = (TextView) findViewById(R.id.tvprice);

		ll2 = (LinearLayout) findViewById(R.id.ll2);
		tvTitle = (TextView) findViewById(R.id.tvtitle);
		tvDescription = (TextView) findViewById(R.id.tvdescription);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the parent's tag holds the item position
				String tag = (String)((View)v.getParent()).getTag();
				// The tag must be a String holding an integer, e.g. "3" sets shareFacebookIdx_ to
				// 3; a null or non-numeric tag throws NumberFormatException.
				int pos = Integer.parseInt(tag);
				
				mA.shareFacebookIdx_ = pos;
				mA.showDialog(8);
				FlurryAgent.logEvent("Facebook dlg shown");
			}                		

	    });                
	}

	void SetEmpty()
	{
		ivIcon.setImageBitmap(null);
		ivRating.setImageBitmap(null);
		tvPrice.setText("");
		
		tvTitle.setText("");
		tvDescription.setText("");
	}
	
	void SetMsgMode(String title)
	{
		// Padding and gravity changes persist on the view, so a row shown as a message keeps this
		// layout until SetItemMode is called.
		ll.setPadding(0, 0, -64, 0);
		ivIcon.setImageBitmap(null);
		ivRating.setImageBitmap(null);
		tvPrice.setText("");
		
		// The title is parsed as HTML, so markup in the message is rendered rather than shown
		// literally.
		tvTitle.setText(Html.fromHtml(title));
		tvDescription.setText("");
		
		tvTitle.setPadding(0, 30, 0, 0);
		tvTitle.setGravity(Gravity.CENTER);
		
	}
	
	void SetItemMode()
	{
		// Only padding and gravity are restored here; the texts and images stay as they were and
		// the caller fills them.
		ll.setPadding(0, 0, 8, 0);	
		tvDescription.setPadding(5, 0, 0, 0);
		tvTitle.setPadding(0, 0, 0, 0);
		tvTitle.setGravity(Gravity.LEFT);
	}
	
	
}
