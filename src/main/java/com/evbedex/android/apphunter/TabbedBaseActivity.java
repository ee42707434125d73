/*
 * Builds the shared tab screen: it loads R.layout.main, takes its tab host, list container and
 * tab-bar scroller, and stores a random per-install id in the default preferences the first time.
 * Loader threads report back through handler_, which runs on the main looper and, by message code,
 * swaps in a new page, redraws rows when an icon arrives, shows the failure cell, or steps the
 * tab-bar scroll. ja_ holds the current page, and ia_ reads it to draw the rows. Dialog 8 shares
 * the app at shareFacebookIdx_ in ja_, dialog 9 is the hint shown before the market opens, and
 * dialog 10 is the wait dialog. Subclasses supply onTabChanged, which the tab host's listener
 * forwards to, and OnLaunchMarket, which the hint's OK button calls.
 */
package com.evbedex.android.apphunter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of both tab screens: the tab host of R.layout.main, the page of apps that ia_ shows, the
 * icon loader, the share and hint dialogs, and the messages that the loading threads send.
 */
public abstract class TabbedBaseActivity extends TabActivity
{
	/*
	 * fields
	 */
	ArrayList<TabInfo> TabInfoList_ = new ArrayList<TabInfo>();
	TabHost tabHost_ = null;
	JSONArray ja_ = null;
	/**
	 * Held while message 400 clears ja_ and rebuilds the list, so that the two change together.
	 */
	final Object lockja_ = new Object();
	ImageAdapter ia_ = new ImageAdapter(this);
	ListView lv_ = null;
	LinearLayout ll_ = null;
	HorizontalScrollView sv_ = null;
	String curTabId_ = "";
	/**
	 * Index into TabInfoList_ of the tab now shown.
	 */
	int icurTabId_ = 0;
	/**
	 * Set in onCreate and sent as uid with each click report.
	 */
	String uuid_ = "";
	ImageWithBackgroundLoading iw_ = new ImageWithBackgroundLoading(this);
	/**
	 * Null until dialog 10 is first created; after that it is the same ProgressDialog each time,
	 * because the activity caches created dialogs.
	 */
	Dialog dlgWait_ = null;
	/**
	 * Index into ja_ of the app that dialog 8 shares; it must be set before that dialog is shown.
	 */
	int shareFacebookIdx_ = 0;
	int scrollBeginX_ = 0;
	int scrollTargetX_ = 0;
	/**
	 * A value of 1.0 means no scroll is running. Setting it lower and sending message 800 starts a
	 * scroll; each step adds 0.125, so from 0 it takes 8 steps 20 ms apart.
	 */
	float fScrolTick_ = 1.0f;

	/**
	 * Bound to the main looper, so worker threads can post here and every view change happens on
	 * the UI thread.
	 */
	Handler handler_ = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 100:
				SafeChangeJA();
				break;
			case 600:
				SafeChangeJAAndScrollUp();
				break;
			case 300:
				// Redraws the rows so that they pick up an icon that has just loaded.
				ia_.notifyDataSetChanged();
				break;
			case 400:
				// the page failed: the list shows the adapter's single "Content load failed" cell
				synchronized (lockja_)
				{
					ja_ = null;
					ll_.removeAllViews();
					// lv_ now refers to the new list, so later getView calls and clicks go through
					// it.
					lv_ = new ListView(TabbedBaseActivity.this);
					lv_.setAdapter(ia_);
					ll_.addView(lv_);
				}
				break;
			case 800:
				// one step of the tab bar's scroll towards scrollTargetX_
				if (fScrolTick_ < 1.0f)
				{
					// Clamping to exactly 1.0 makes the last step land on scrollTargetX_ and ends
					// the loop. For example, with begin 0 and target 400, a tick of 0.125 scrolls
					// to 50 and the eighth step scrolls to 400.
					fScrolTick_ = Math.min(1.0f, fScrolTick_ + 0.125f);
					sv_.scrollTo(scrollBeginX_ + (int)((scrollTargetX_ - scrollBeginX_) * fScrolTick_), 0);
					sendEmptyMessageDelayed(800, 20);
				}
				break;
			}
		}
	};

	abstract void onTabChanged(String tabId);

	abstract void OnLaunchMarket();

	/** Reports a click on a worker thread, so that the market page opens without waiting for it. */
	void ReportClick(final URL url)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					// Opened under the JVM's proxy settings, so with a proxy set the request goes
					// there.
					URLConnection conn = url.openConnection();
					// Connect and read are each capped at one second.
					conn.setConnectTimeout(1000);
					conn.setReadTimeout(1000);
					// Opening the input stream sends the request; the body is not read. A timeout
					// or other IOException is only printed.
					conn.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void SafeChangeJA()
	{
	}

	void SafeChangeJAAndScrollUp()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before getTabHost and findViewById, which look up views in it.
		setContentView(R.layout.main);
		tabHost_ = getTabHost();
		ll_ = (LinearLayout)findViewById(R.id.LinearLayout01);
		sv_ = (HorizontalScrollView)findViewById(R.id.scrollview);

		// this install's id, made once
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		uuid_ = pref.getString("uuid", "");
		// An empty string means no id has been stored yet.
		if (uuid_.equals(""))
		{
			uuid_ = UUID.randomUUID().toString();
			// commit writes the id at once, so later starts read the same id.
			pref.edit().putString("uuid", uuid_).commit();
		}

		iw_.SetHandler(iw_.new BackgroundLoadingHandler() {
			@Override
			void OnImageReady(final String key, final Bitmap b) {
				// The key and bitmap are not used. Message 300 only triggers a redraw on the main
				// looper, whichever thread calls this.
				handler_.sendEmptyMessage(300);
			}
		});

		tabHost_.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				TabbedBaseActivity.this.onTabChanged(tabId);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 8:
			String title = "";
			try {
				// If the title is missing, it stays empty and the dialog still shows.
				title = ja_.getJSONObject(shareFacebookIdx_).getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AlertDialog share = new AlertDialog.Builder(this)
				.setIcon(R.drawable.facebook_icon)
				.setTitle(Html.fromHtml(title))
				.setMessage("Share this app on Facebook?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The Play Store page of the app's package is the shared link;
							// Uri.encode makes it one value of the u parameter.
							String link = "https://play.google.com/store/apps/details?id=" + ja_.getJSONObject(shareFacebookIdx_).getString("package");
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer.php?u=" + Uri.encode(link))));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}})
				.setNegativeButton("Cancel", null)
				.create();
			// made anew for the next app that is shared
			share.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Removing the dialog makes the next showDialog(8) build it again with the
					// current shareFacebookIdx_. Without this, the cached dialog would keep the
					// first app's title.
					removeDialog(8);
				}
			});
			return share;
		case 9:
			final View hint = getLayoutInflater().inflate(R.layout.sharehint, null);
			return new AlertDialog.Builder(this)
				.setView(hint)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only a ticked box stores hint_facebook; the market opens in both cases.
						if (((CheckBox)hint.findViewById(R.id.CheckBox01)).isChecked())
							PreferenceManager.getDefaultSharedPreferences(TabbedBaseActivity.this).edit().putBoolean("hint_facebook", true).commit();
						OnLaunchMarket();
					}})
				.create();
		case 10:
			ProgressDialog wait = new ProgressDialog(this);
			wait.setMessage("Loading...");
			dlgWait_ = wait;
			return wait;
		default:
			return null;
		}
	}
}
