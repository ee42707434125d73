package com.evbedex.android.apphunter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import bargainserver.BargainServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What the host does for the start and the tests: serve the stand-in, run the main looper. */
class Host
{
	/** Starts the stand-in server and points the JVM's HTTP proxy at it. */
	static BargainServer serve(int leastVersion, int latestVersion) throws Exception
	{
		BargainServer server = new BargainServer(0, leastVersion, latestVersion);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the main looper, its clock and the app's threads until done holds (at most 20 s). */
	static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(getMainLooper()).idle();
	}

	/** Builds MarketBargainActivity as the host does and runs it until its first page or a dialog shows. */
	static MarketBargainActivity start() throws InterruptedException
	{
		final MarketBargainActivity a = Robolectric.buildActivity(MarketBargainActivity.class).setup().get();
		runUntil(() -> alert() != null || (a.ja_ != null && !a.dlgWait_.isShowing()));
		return a;
	}

	/** The showing dialog other than the wait dialog, or null. */
	static AlertDialog alert()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog)d : null;
	}

	/** Presses a button of the showing dialog and runs the looper. */
	static void press(int button)
	{
		alert().getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** A dialog's title and text, the text of a view set on it included. */
	static String text(AlertDialog d)
	{
		CharSequence title = shadowOf(d).getTitle(), message = shadowOf(d).getMessage();
		String s = (title == null || title.length() == 0 ? "" : title + ": ") + (message == null ? "" : message);
		if (shadowOf(d).getView() instanceof TextView)
			s += ((TextView)shadowOf(d).getView()).getText();
		return s;
	}
}
