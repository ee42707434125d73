package com.evbedex.android.apphunter;

import android.app.AlertDialog;
import android.widget.TextView;

import bargainserver.BargainServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start (not a test): the stand-in server, then MarketBargainActivity under
 * Robolectric until its first page or a dialog shows; prints the tabs, the rows and any dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		BargainServer server = Host.serve(Integer.getInteger("least", BargainServer.APP_VERSION_CODE),
			Integer.getInteger("latest", BargainServer.APP_VERSION_CODE));
		try
		{
			MarketBargainActivity a = Host.start();
			AlertDialog d = Host.alert();
			if (d != null)
				System.out.println("Dialog: " + Host.text(d));
			for (int i = 0; i < a.tabHost_.getTabWidget().getTabCount(); i++)
				System.out.println("Tab: " + ((TextView)a.tabHost_.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText()
					+ (i == a.tabHost_.getCurrentTab() ? "  (shown)" : ""));
			for (int i = 0; a.ja_ != null && i < a.ia_.getCount(); i++)
			{
				MyLinearLayout row = (MyLinearLayout)a.ia_.getView(i, null, a.lv_);
				System.out.println("  " + row.tvTitle.getText() + "  " + row.tvPrice.getText());
			}
		}
		finally
		{
			server.stop();
		}
	}
}
