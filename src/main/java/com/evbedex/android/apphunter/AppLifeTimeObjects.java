/*
 * Static references kept for the app's lifetime; the image loader reports out-of-memory through
 * the activity.
 */
package com.evbedex.android.apphunter;

public class AppLifeTimeObjects
{
	static String urlBase_ = null;
	
	static MarketBargainActivity marketBargainActivity_ = null;
	
}
