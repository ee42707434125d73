package com.evbedex.android.apphunter;

import static bargainserver.BargainServer.APP_VERSION_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import bargainserver.BargainServer;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Browsing, tabs, pages, opening and sharing apps, personal tabs, OOM, failures. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	BargainServer server;
	MarketBargainActivity a;

	@Before
	public void start() throws Exception
	{
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE);
		a = Host.start();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	static MyLinearLayout row(TabbedBaseActivity t, int position)
	{
		// A null convertView makes the adapter build a new row, which reflects the current ja_ and
		// iOffset.
		return (MyLinearLayout)t.ia_.getView(position, null, t.lv_);
	}

	/** Taps a list cell as the user does, then runs until any page load is over. */
	void tap(int position) throws InterruptedException
	{
		a.lv_.performItemClick(row(a, position), position, position);
		// runUntil gives up silently after 20 s, so the assertions that follow are what catch a
		// page that never loads.
		Host.runUntil(() -> !a.dlgWait_.isShowing());
	}

	void menu(int id) throws InterruptedException
	{
		shadowOf((Activity)a).clickMenuItem(id);
		Host.runUntil(() -> !a.dlgWait_.isShowing());
	}

	void switchTab(int tab) throws InterruptedException
	{
		a.tabHost_.setCurrentTab(tab);
		Host.runUntil(() -> !a.dlgWait_.isShowing());
	}

	@Test
	public void browseShowsRowsWithPriceStarsAndIcon() throws Exception
	{
		MyLinearLayout r = row(a, 1);
		assertEquals("Tasks 102", r.tvTitle.getText().toString());
		assertEquals("A handy tasks app.", r.tvDescription.getText().toString());
		assertEquals("Free", r.tvPrice.getText().toString());
		assertEquals("1.99", row(a, 0).tvPrice.getText().toString());
		assertEquals(R.drawable.star_2_5, shadowOf(r.ivRating.getDrawable()).getCreatedFromResId());
		final String icon = a.ja_.getJSONObject(1).getString("imgsrc");
		// Icons load on another thread, so the row is rebuilt once the cache holds the icon; r was
		// built before it arrived.
		Host.runUntil(() -> a.iw_.mapURL2Bitmap_.get(icon) != null);
		assertNotNull(row(a, 1).ivIcon.getDrawable());
	}

	@Test
	public void switchTabColoursTabsLoadsPageScrollsAndReusesCache() throws Exception
	{
		JSONArray first = a.ja_;
		switchTab(3);
		Host.runUntil(() -> a.fScrolTick_ >= 1.0f);
		assertEquals("Tools", a.TabInfoList_.get(a.icurTabId_).TabTitle);
		assertEquals(4, a.ja_.length());
		// Six tabs: the selected one has a black background and the rest dark grey.
		for (int i = 0; i < 6; i++)
			assertEquals(i == 3 ? Color.BLACK : Color.DKGRAY, ((ColorDrawable)a.tabHost_.getTabWidget().getChildTabViewAt(i)
				.findViewById(R.id.TabLinearLayout01).getBackground()).getColor());
		assertTrue(a.scrollTargetX_ > 0);
		assertEquals(a.scrollTargetX_, a.sv_.getScrollX());

		a.tabHost_.setCurrentTab(0);
		// The page is cached, so no wait dialog shows and the same array instance comes back.
		assertFalse(a.dlgWait_.isShowing());
		Host.runUntil(() -> a.fScrolTick_ >= 1.0f);
		assertSame(first, a.ja_);
		assertEquals(0, a.sv_.getScrollX());
	}

	@Test
	public void pagesMoveByTwentyWithMenuAndCells() throws Exception
	{
		shadowOf((Activity)a).clickMenuItem(MarketBargainActivity.MENU_NEXTPAGE);
		// The wait dialog shows as soon as the item is clicked, before the looper runs.
		assertTrue(a.dlgWait_.isShowing());
		Host.runUntil(() -> !a.dlgWait_.isShowing());
		assertEquals(20, a.TabInfoList_.get(0).iOffset);
		// At offset 20 there are 22 cells: a prev cell, 20 apps and a next cell, so tap(21) is the
		// next cell.
		assertEquals(22, a.ia_.getCount());
		tap(21);
		assertEquals(40, a.TabInfoList_.get(0).iOffset);
		// The third page has only 5 apps, which makes it the last page: it has no next cell, and
		// the menu item gives a toast.
		assertEquals(5, a.ja_.length());
		menu(MarketBargainActivity.MENU_NEXTPAGE);
		assertEquals("Already last page", ShadowToast.getTextOfLatestToast());
		// On a page past the first, cell 0 is the prev cell.
		tap(0);
		assertEquals(20, a.TabInfoList_.get(0).iOffset);
		menu(MarketBargainActivity.MENU_PREVPAGE);
		assertEquals(0, a.TabInfoList_.get(0).iOffset);
		assertEquals("Notes 101", a.ja_.getJSONObject(0).getString("title"));
		menu(MarketBargainActivity.MENU_PREVPAGE);
		assertEquals("Already first page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openAppShowsHintReportsClickOpensMarketAndStoresRecent() throws Exception
	{
		// hint_facebook is not set yet, so opening an app shows hint dialog 9 first.
		tap(2);
		AlertDialog hint = Host.alert();
		((CheckBox)hint.findViewById(R.id.CheckBox01)).setChecked(true);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("hint_facebook", false));
		Host.runUntil(() -> !server.clicks.isEmpty());
		assertEquals("package=com.example.weather103 uid=" + a.uuid_, server.clicks.get(0));
		assertEquals("market://details?id=com.example.weather103", shadowOf((Activity)a).getNextStartedActivity().getDataString());
		String recent = PreferenceManager.getDefaultSharedPreferences(a).getString("recentViewed", "");
		assertEquals("com.example.weather103", new JSONArray(recent).getJSONObject(0).getString("package"));

		// A click report that gets no answer does not hold up the market page.
		try (ServerSocket silent = new ServerSocket(0))
		{
			// The socket is bound but never accepts, so the report gets no answer. The click must
			// still return within 0.5 s because the report runs on its own thread.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			long t = System.nanoTime();
			a.lv_.performItemClick(row(a, 4), 4, 4);
			assertTrue(System.nanoTime() - t < 500_000_000L);
		}
		// The box was ticked earlier, so no hint shows this time.
		assertNull(Host.alert());
		assertEquals("market://details?id=com.example.camera105", shadowOf((Activity)a).getNextStartedActivity().getDataString());
	}

	@Test
	public void hintNotTickedShowsAgain() throws Exception
	{
		tap(2);
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("hint_facebook", false));
		assertNotNull(shadowOf((Activity)a).getNextStartedActivity());
		// The box was left unticked, so the next app opened shows the hint again.
		tap(3);
		assertNotNull(Host.alert());
	}

	@Test
	public void recentViewedIsNewestFirstWithoutRepeatsAndAtMostTen() throws Exception
	{
		// Set ahead of time so that each tap goes straight to the market without a hint.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("hint_facebook", true).commit();
		for (int i = 0; i < 12; i++)
			tap(i);
		JSONArray recent = new JSONArray(PreferenceManager.getDefaultSharedPreferences(a).getString("recentViewed", ""));
		// After 12 taps of rows 0 to 11, only the 10 newest are kept, newest first.
		assertEquals(10, recent.length());
		assertEquals("Racer 112", recent.getJSONObject(0).getString("title"));
		assertEquals("Puzzle 111", recent.getJSONObject(1).getString("title"));
		tap(5);
		recent = new JSONArray(PreferenceManager.getDefaultSharedPreferences(a).getString("recentViewed", ""));
		// Opening an app again moves it to the front instead of adding a second entry.
		assertEquals("Flashlight 106", recent.getJSONObject(0).getString("title"));
		assertEquals("Racer 112", recent.getJSONObject(1).getString("title"));
		for (int i = 1; i < recent.length(); i++)
			assertFalse(recent.getJSONObject(i).getString("package").equals(recent.getJSONObject(0).getString("package")));
	}

	@Test
	public void iconTapSharesThatAppOnFacebook() throws Exception
	{
		// Tapping the row's ll view shares that app instead of opening it.
		row(a, 3).findViewById(R.id.ll).performClick();
		assertEquals(3, a.shareFacebookIdx_);
		assertEquals("Radio 104", shadowOf(Host.alert()).getTitle().toString());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		Intent share = shadowOf((Activity)a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, share.getAction());
		assertTrue(share.getDataString().startsWith("https://www.facebook.com/sharer.php?u="));
		assertTrue(share.getDataString().contains("com.example.radio104"));

		row(a, 5).findViewById(R.id.ll).performClick();
		// The title changes because dialog 8 is removed when dismissed and built again.
		assertEquals("Flashlight 106", shadowOf(Host.alert()).getTitle().toString());
	}

	@Test
	public void personalTabsListRecentAndOpenThem() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("hint_facebook", true).commit();
		tap(6);
		// Takes the market intent off the queue so that the next started activity is the personal
		// tabs screen.
		shadowOf((Activity)a).getNextStartedActivity();
		shadowOf((Activity)a).clickMenuItem(MarketBargainActivity.MENU_PERSONALTABS);
		Intent intent = shadowOf((Activity)a).getNextStartedActivity();
		assertEquals(PersonalTabsActivity.class.getName(), intent.getComponent().getClassName());

		PersonalTabsActivity p = Robolectric.buildActivity(PersonalTabsActivity.class, intent).setup().get();
		assertEquals("Recently viewed", p.TabInfoList_.get(0).TabTitle);
		assertEquals(1, p.ia_.getCount());
		MyLinearLayout r = row(p, 0);
		assertEquals("Maps 107", r.tvTitle.getText().toString());
		p.lv_.performItemClick(r, 0, 0);
		Host.runUntil(() -> server.clicks.size() > 1);
		// Clicks from the personal tab are reported by pid rather than by package.
		assertEquals("pid=107 uid=" + p.uuid_, server.clicks.get(1));
		assertEquals("market://details?id=com.example.maps107", shadowOf((Activity)p).getNextStartedActivity().getDataString());
	}

	@Test
	public void handleOomFreesOtherTabsIcons() throws Exception
	{
		final String first = a.ja_.getJSONObject(0).getString("imgsrc");
		Host.runUntil(() -> a.iw_.mapURL2Bitmap_.containsKey(first));
		switchTab(1);
		final String second = a.ja_.getJSONObject(0).getString("imgsrc");
		Host.runUntil(() -> a.iw_.mapURL2Bitmap_.containsKey(second));
		// Icons of tabs other than the one shown are dropped; the shown tab's icons stay.
		a.HandleOOM();
		assertFalse(a.iw_.mapURL2Bitmap_.containsKey(first));
		assertTrue(a.iw_.mapURL2Bitmap_.containsKey(second));
	}

	@Test
	public void failedPageShowsMessageAndLoadsWhenChosenAgain() throws Exception
	{
		// With the server down, loading the tab fails: ja_ becomes null and the single failure
		// cell has an empty tag.
		server.stop();
		switchTab(2);
		assertNull(a.ja_);
		assertEquals(1, a.ia_.getCount());
		MyLinearLayout r = row(a, 0);
		assertEquals("Content load failed, please switch to another tab and try this tab later.", r.tvTitle.getText().toString());
		assertEquals("", r.getTag());

		// A new server on a new port; serve points the proxy at it. Leaving the tab and coming
		// back loads it again.
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE);
		switchTab(0);
		switchTab(2);
		assertEquals(5, a.ja_.length());
		assertEquals("Games", a.TabInfoList_.get(a.icurTabId_).TabTitle);
	}

	/** The adapter's rules, on pages that the test sets. */
	static JSONArray apps(int n, String price, String... ratings) throws Exception
	{
		JSONArray ja = new JSONArray();
		for (int i = 0; i < n; i++)
			ja.put(new JSONObject().put("package", "p" + i).put("id", "" + i).put("title", "t" + i).put("description", "d")
				.put("price", price).put("rating", i < ratings.length ? ratings[i] : "3").put("imgsrc", "http://bargain-host.example/i" + i));
		return ja;
	}

	@Test
	public void starBandsRoundToTheNearestHalfStar() throws Exception
	{
		// Ratings 0.2, 0.3, 0.8, 4.2, 4.3, 4.8 and 5.0 map to no stars, 0.5, 1, 4, 4.5, 5 and 5.
		a.ja_ = apps(7, "0", "0.2", "0.3", "0.8", "4.2", "4.3", "4.8", "5.0");
		int[] bands = { 0, R.drawable.star_0_5, R.drawable.star_1, R.drawable.star_4, R.drawable.star_4_5, R.drawable.star_5, R.drawable.star_5 };
		for (int i = 0; i < bands.length; i++)
		{
			MyLinearLayout r = row(a, i);
			assertEquals("rating " + i, bands[i], r.ivRating.getDrawable() == null ? 0 : shadowOf(r.ivRating.getDrawable()).getCreatedFromResId());
		}
		assertEquals("0", row(a, 0).tvPrice.getText().toString());
	}

	@Test
	public void pageCellsOnFirstMiddleAndLastPages() throws Exception
	{
		a.ja_ = apps(20, "0.0");
		assertEquals(21, a.ia_.getCount());
		// An app cell's tag is its index in ja_ as text. At offset 0 there is no prev cell, and 20
		// apps add a next cell at 20.
		assertEquals("0", row(a, 0).getTag());
		assertEquals("next", row(a, 20).getTag());

		a.TabInfoList_.get(0).iOffset = 20;
		// At offset 20 the prev cell takes position 0 and shifts the apps by one.
		assertEquals(22, a.ia_.getCount());
		assertEquals("prev", row(a, 0).getTag());
		assertEquals("0", row(a, 1).getTag());
		assertEquals("t19", row(a, 20).tvTitle.getText().toString());
		assertEquals("next", row(a, 21).getTag());

		a.ja_ = apps(5, "0.0");
		// Fewer than 20 apps means no next cell: one prev cell plus 5 apps.
		assertEquals(6, a.ia_.getCount());
		assertEquals("prev", row(a, 0).getTag());
		assertEquals("4", row(a, 5).getTag());

		a.TabInfoList_.get(0).iOffset = 0;
		// At offset 0 with 5 apps, there are only the apps.
		assertEquals(5, a.ia_.getCount());
	}
}
