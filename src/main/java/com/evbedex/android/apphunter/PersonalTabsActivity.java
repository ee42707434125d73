/*
 * Shows a single "Recently viewed" tab whose list comes from a JSON array stored in default shared
 * preferences under "recentViewed". onCreate registers the tab and a row click listener;
 * onTabChanged reloads the array into ja_, puts the tab's cached ListView into ll_ and refreshes
 * the adapter ia_. Tapping a tagged row stores that row and either shows dialog 9 or calls
 * OnLaunchMarket. OnLaunchMarket relies on itemClickView_ and ja_ having been set by those earlier
 * steps.
 */
package com.evbedex.android.apphunter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class PersonalTabsActivity extends TabbedBaseActivity 
{	
	/*
	 * Fields
	 */	
    AdapterView.OnItemClickListener onICL_ = null;   	//list view
	View itemClickView_ = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setTitle("App Hunter - Personal Tabs");
        
        //list view
	    onICL_ = new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    		// Rows without a tag are ignored and leave itemClickView_ unchanged.
	    		if (v.getTag() != null)
	    		{
	    			itemClickView_ = v;
	    			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PersonalTabsActivity.this);
		    		// The preference defaults to false, so dialog 9 is shown on every tap until
		    		// "hint_facebook" is stored as true.
		    		if (!pref.getBoolean("hint_facebook", false))
		    			showDialog(9);
		    		else
		    			OnLaunchMarket();
	    		}
	    	}
	    };

	    String title = "Recently viewed";
    	TabInfoList_.add(new TabInfo(title, null));
		// The tab id is the new TabInfo's index in TabInfoList_, e.g. "0" when the list was empty.
		// onTabChanged parses it back to pick that TabInfo.
		TabHost.TabSpec RecentlyVisitedspec = tabHost_.newTabSpec(String.valueOf(TabInfoList_.size()-1));
    		
	  	View indicator = getLayoutInflater().inflate(R.layout.tablayout, null);
	  	LinearLayout tll = (LinearLayout)indicator.findViewById(R.id.TabLinearLayout01);
	  	tll.setBackgroundColor(Color.DKGRAY);
	  	TextView tv = (TextView)indicator.findViewById(android.R.id.title);
	  	tv.setBackgroundColor(Color.WHITE);
	  	// The title has no format specifier, so the argument 1 is unused and the text is "Recently
	  	// viewed".
	  	tv.setText(Html.fromHtml(String.format(title, 1))); 
		RecentlyVisitedspec.setIndicator(indicator);
		RecentlyVisitedspec.setContent(R.id.LinearLayout01); 
		tabHost_.addTab(RecentlyVisitedspec);
    }
    
	void onTabChanged (String tabId)
	{
		Log.d("PersonalTabsActivity", "onTabChanged: " + tabId);
		
		curTabId_ = tabId;
		icurTabId_ = Integer.parseInt (tabId);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String strJasn = pref.getString("recentViewed", "");
		// With no saved history, ja_ is cleared, but ll_ is not rebuilt, so whatever list it
		// already shows stays on screen.
		if (strJasn.equals(""))
		{
			ja_ = null;
		}
		else
		{
			try {
				ja_ = new JSONArray(strJasn);
				// The same cached ListView is re-added on every tab change, and a view with a
				// parent cannot be added again, so ll_ is emptied first.
				ll_.removeAllViews();
				lv_ = TabInfoList_.get(icurTabId_).GetListView(this, ia_, onICL_);
				ll_.addView(lv_);
				ia_.notifyDataSetChanged();
			} catch (JSONException e) {
				// If parsing fails, the exception is thrown before ja_ is assigned, so the
				// previous array and list stay in place.
				e.printStackTrace();
			}
		}
	}
	
	void OnLaunchMarket()
	{
		String strId = (String)itemClickView_.getTag();
		String strPackage = "";
        try {
        	// The row tag is an index into ja_, e.g. "2" reads the package and id of
        	// ja_.getJSONObject(2).
        	int pos = Integer.parseInt (strId);
        	strPackage = ja_.getJSONObject(pos).getString("package");
        	String aid = ja_.getJSONObject(pos).getString("id");
        	// report the click, then open the market page
        	URL myFileUrl = new URL(AppLifeTimeObjects.urlBase_ + "click.php?pid=" + aid + "&uid=" + uuid_);
        	ReportClick(myFileUrl);
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+strPackage)));
        } catch (java.lang.NumberFormatException e) {
        	e.printStackTrace();
        } catch (JSONException e) {
        	// The market is still opened with the package read so far, which is the empty string
        	// if reading "package" failed.
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+strPackage)));
        	e.printStackTrace();
        } catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+strPackage)));
			e.printStackTrace();
		}
	}
}
