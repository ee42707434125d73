/*
 * Feeds a Gallery one page of app entries from the activity's JSON array and adds "previous page"
 * and "next page" entries around them. getCount uses the current tab's offset and the array length
 * to decide whether the page is first, middle or last, and records that in iFirstMiddleLast_.
 * getView reads that value to map gallery positions to array indexes, so getCount has to run
 * before getView. Each view's tag records what was tapped: "prev", "next", an array index, or an
 * empty string.
 */
package com.evbedex.android.apphunter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import org.json.JSONException;

public class ImageAdapter extends BaseAdapter
{   
    private TabbedBaseActivity tabbedActivity = null;

    /**
     * Page kind set by getCount: 0 is first, 1 is middle and 2 is last. It stays -1 until a count
     * is taken with data, and then positions map straight to array indexes.
     */
    int iFirstMiddleLast_ = -1;

    final Gallery.LayoutParams layoutParams6464 = new Gallery.LayoutParams(64, 64);
    final Gallery.LayoutParams layoutParams6416 = new Gallery.LayoutParams(64, 16);

    public ImageAdapter( TabbedBaseActivity a )
    {
    	tabbedActivity = a;
    }
    
    // a full page holds 20 apps; extra entries are the "prev"/"next" page buttons
	@Override
	public int getCount()
    {
    	if ( tabbedActivity.ja_ != null )
    	{
    		if ( tabbedActivity.TabInfoList_.get(tabbedActivity.icurTabId_).iOffset == 0 )
        	{
        		iFirstMiddleLast_ = 0;
        		return ( ( tabbedActivity.ja_.length() >= 20 ) ? tabbedActivity.ja_.length() + 1 : tabbedActivity.ja_.length() );
        	}
        	else
        	{
        		// Example: offset 20 with 20 entries gives 22 positions, where 0 is previous, 1 to
        		// 20 are the apps and 21 is next.
        		if ( tabbedActivity.ja_.length() >= 20 )
        		{
        			iFirstMiddleLast_ = 1;
        			return ( tabbedActivity.ja_.length() + 2 );
        		}
        		else
        		{
        			iFirstMiddleLast_ = 2;
        			return ( tabbedActivity.ja_.length() + 1 );
        		}
        	}
    	}
    	else
    	{
    		return 1;
    	}
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// Recycled views are reused, and a new one is inflated and initialised only when the
    	// Gallery passes none.
    	MyLinearLayout ll = (MyLinearLayout) convertView;

    	if ( ll == null )
    	{
    		ll = (MyLinearLayout)tabbedActivity.getLayoutInflater().inflate(R.layout.listitemlayout, null);
    		
    		ll.init();
    	}

    	// While the activity's wait dialog is showing, every entry is returned blank.
    	if ( tabbedActivity.dlgWait_ != null && tabbedActivity.dlgWait_.isShowing() )
    	{
    		ll.SetEmpty();
    		return ll;
    	}
    	
    	if ( tabbedActivity.ja_ != null )
    	{
    		if ( iFirstMiddleLast_ == 0 ) // first
    		{
        		if ( position >= tabbedActivity.ja_.length() )
        		{
        			// Show msg as a "next page" btn
        			ll.SetMsgMode("<big>next page</big>");
        			
    				ll.setTag("next");
            		return ll;
        		}

    		}
    		else if ( iFirstMiddleLast_ == 1 ) // middle
    		{
    			if ( position == 0 )
    			{
        			// Show msg as a "prev page" btn
        			ll.SetMsgMode("<big>previous page</big>");

    				ll.setTag("prev");
            		return ll;
    			}
    			else
    			{
            		if ( position >= tabbedActivity.ja_.length() + 1 )
            		{
            			// Show msg as a "next page" btn
            			ll.SetMsgMode("<big>next page</big>");
            			
        				ll.setTag("next");
                		return ll;
            		}
            		else
            		{
            			// Step past the previous-page entry so that position becomes the array
            			// index.
            			position--;
            		}
    			}
    		}
    		else if ( iFirstMiddleLast_ == 2 ) // last
    		{
    			if ( position == 0 )
    			{
        			// Show msg as an "prev page" btn
        			ll.SetMsgMode("<big>previous page</big>");
        			
    				ll.setTag("prev");
            		return ll;
    			}
    			else
    			{
    				position--;
    			}
    		}

        	ll.SetItemMode();
			
        	// item
        	ll.setTag(Integer.toString(position));
			try
			{
				// GetBitmapFromKey returns null and queues a download when the icon is not cached
				// yet, so the image is empty for now.
				ll.ivIcon.setImageBitmap( tabbedActivity.iw_.GetBitmapFromKey(tabbedActivity.ja_.getJSONObject(position).getString ( "imgsrc" ) ) );
	    		ll.tvTitle.setText(Html.fromHtml ( tabbedActivity.ja_.getJSONObject(position).getString ( "title" ) ) );
	    		ll.tvDescription.setText(Html.fromHtml ( tabbedActivity.ja_.getJSONObject(position).getString ( "description" ) ));
	        	String price = tabbedActivity.ja_.getJSONObject(position).getString ( "price" );
	        	// Only the exact string "0.0" shows as Free, and any other text is shown as given.
	        	if ( price.equals("0.0") )
	        	{
	        		ll.tvPrice.setText("Free");
	        	}
	        	else
	        	{
	        		ll.tvPrice.setText(price);
	        	}	    

	    	    // round to the nearest half star
	        	// e.g. if rating is 4.2, it shows 4 stars
	        	float rating = Float.parseFloat(tabbedActivity.ja_.getJSONObject(position).getString ( "rating" ));
	        	// Shifting down by a quarter turns the half-open buckets below into rounding to
	        	// the nearest half: 4.7 becomes 4.45 and shows four and a half stars, while 4.8
	        	// becomes 4.55 and shows five.
	        	rating = (float) (rating - 0.25);
	        	
	    	    // Ratings below 0.25 or above 5.25 match no branch, so the view keeps whatever
	    	    // rating image it had before.
	    	    if ( rating >=0 && rating < 0.5 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_0_5);
	    	    }
	    	    else if ( rating >=0.5 && rating < 1 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_1);
	    	    }
	    	    else if ( rating >=1 && rating < 1.5 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_1_5);
	    	    }
	    	    else if ( rating >=1.5 && rating < 2 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_2);
	    	    }
	    	    else if ( rating >=2 && rating < 2.5 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_2_5);
	    	    }
	    	    else if ( rating >=2.5 && rating < 3)
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_3);
	    	    }
	    	    else if ( rating >=3 && rating < 3.5)
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_3_5);
	    	    }
	    	    else if ( rating >=3.5 && rating < 4)
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_4);
	    	    }
	    	    else if ( rating >=4 && rating < 4.5)
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_4_5);
	    	    }
	    	    else if ( rating >=4.5 && rating <= 5 )
	    	    {
	    	    	ll.ivRating.setImageResource(R.drawable.star_5);
	    	    }
			} 
			catch (JSONException e)
			{
				// A missing field stops filling at that point, so the fields after it keep their
				// earlier content on a recycled view.
				e.printStackTrace();
			}
    	}
    	else
    	{
    		// This matches getCount returning a single entry when there is no data.
    		ll.SetMsgMode("Content load failed, please switch to another tab and try this tab later.");
    		ll.setTag("");
    	}
		
    	return ll;
    }
}
