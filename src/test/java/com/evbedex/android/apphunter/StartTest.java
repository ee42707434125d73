package com.evbedex.android.apphunter;

import static bargainserver.BargainServer.APP_VERSION_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import bargainserver.BargainServer;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, the update dialogs and the network error, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	BargainServer server;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void startReadsRedirectAndTabsThenLoadsFirstPage() throws Exception
	{
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE);
		MarketBargainActivity a = Host.start();
		assertNull(Host.alert());
		assertEquals("http://bargain-host.example/MarketBargain/", AppLifeTimeObjects.urlBase_);
		assertEquals(6, a.TabInfoList_.size());
		assertEquals(6, a.tabHost_.getTabWidget().getTabCount());
		assertEquals("Games", a.TabInfoList_.get(2).TabTitle);
		assertEquals(0, a.icurTabId_);
		assertEquals(20, a.ja_.length());
		assertEquals("Notes 101", a.ja_.getJSONObject(0).getString("title"));
	}

	@Test
	public void mustUpdateOkOpensMarketAndCancelFinishes() throws Exception
	{
		// The least version is above the app's, so the update is forced: OK opens the app's own
		// market page and finishes before any tab is made.
		server = Host.serve(APP_VERSION_CODE + 1, APP_VERSION_CODE + 1);
		MarketBargainActivity a = Host.start();
		assertTrue(Host.text(Host.alert()).contains("you must update"));
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.evbedex.android.apphunter", shadowOf((Activity)a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
		assertEquals(0, a.TabInfoList_.size());

		// A second start on the same server; Cancel finishes without starting anything.
		a = Host.start();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf((Activity)a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateAvailableNoGoesOnAndYesOpensMarket() throws Exception
	{
		// Only the latest version is newer, so the dialog is optional and shows the server's news
		// as its message.
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE + 1);
		MarketBargainActivity a = Host.start();
		AlertDialog d = Host.alert();
		assertEquals("Update available", shadowOf(d).getTitle().toString());
		assertEquals("New: faster pages and a Recently viewed tab.", Host.text(d).replace("Update available: ", ""));
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		final MarketBargainActivity started = a;
		Host.runUntil(() -> started.ja_ != null && !started.dlgWait_.isShowing());
		assertFalse(a.isFinishing());
		assertEquals(6, a.TabInfoList_.size());
		assertEquals(20, a.ja_.length());

		a = Host.start();
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.evbedex.android.apphunter", shadowOf((Activity)a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());
	}

	@Test
	public void networkErrorRetryRunsTheStepAgainAndCancelFinishes() throws Exception
	{
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE);
		// Stopped at once, so the first request of the start fails while the proxy still points at
		// the closed port.
		server.stop();
		MarketBargainActivity a = Host.start();
		assertTrue(Host.text(Host.alert()).startsWith("A network error has occurred"));
		server = Host.serve(APP_VERSION_CODE, APP_VERSION_CODE);
		// Retry runs the failed step again, now through the new server.
		Host.press(DialogInterface.BUTTON_POSITIVE);
		final MarketBargainActivity retried = a;
		Host.runUntil(() -> retried.ja_ != null && !retried.dlgWait_.isShowing());
		assertEquals(6, a.TabInfoList_.size());
		assertEquals(20, a.ja_.length());

		server.stop();
		a = Host.start();
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void readlineSkipCommentSkipsBlankAndCommentLines() throws Exception
	{
		MarketBargainActivity a = Robolectric.buildActivity(MarketBargainActivity.class).get();
		// "// count" and the blank line are skipped and "   6  " comes back trimmed as "6". "//x"
		// is skipped, while a single slash is kept, and the end of input gives null.
		BufferedReader in = new BufferedReader(new StringReader("// count\n\n   6  \n//x\n/ not a comment\n"));
		assertEquals("6", a.ReadlineSkipComment(in));
		assertEquals("/ not a comment", a.ReadlineSkipComment(in));
		assertNull(a.ReadlineSkipComment(in));
	}

	@Test
	public void getUrlFromBaseKeepsAbsoluteAndPrefixesRelative()
	{
		MarketBargainActivity a = Robolectric.buildActivity(MarketBargainActivity.class).get();
		AppLifeTimeObjects.urlBase_ = "http://bargain-host.example/MarketBargain/";
		// A relative path is trimmed and put after urlBase_; a full URL comes back unchanged.
		assertEquals("http://bargain-host.example/MarketBargain/tab/tools", a.GetURLFromBase(" tab/tools "));
		assertEquals("http://elsewhere.example/games", a.GetURLFromBase("http://elsewhere.example/games"));
	}
}
