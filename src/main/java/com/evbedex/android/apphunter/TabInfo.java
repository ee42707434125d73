package com.evbedex.android.apphunter;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;

/**
 * Holds a tab's title and URL plus a ListView that is created once and then reused.
 */
public class TabInfo
{
	/*
	 * public fields
	 */
	public String TabTitle = null;
	public String TabURL = null;

	/*
	 * Constructor
	 */
	TabInfo(String title, String url) {
		TabTitle = title;
		TabURL = url;
	}

	public int iOffset = 0;
	/*
	 * Cached list view and data
	 */
	ListView lv = null;
	JSONArray ja = null;

	ListView GetListView(Context context, ListAdapter ia, AdapterView.OnItemClickListener icl) {
		// Only the first call uses the context, adapter and listener; later calls return the same
		// ListView unchanged, so a new adapter or listener takes effect only if lv is reset to
		// null.
		if (lv == null) {
			lv = new ListView(context);
			lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			lv.setFastScrollEnabled(true);
			lv.setAdapter(ia);
			lv.setOnItemClickListener(icl);
		}
		return lv;
	}

}
