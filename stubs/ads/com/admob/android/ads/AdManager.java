package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK's AdManager, which can't be had: no ads are served here, so the
 * targeting that the app sets goes nowhere.
 */
public class AdManager
{
	public enum Gender { MALE, FEMALE }

	public static void setGender(Gender gender)
	{
	}
}
