package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK's AdManager, which can't be had: it only keeps the gender that the
 * app hands it, as targeting would.
 */
public class AdManager
{
	public enum Gender { MALE, FEMALE }

	static Gender gender_ = null;

	public static void setGender(Gender gender)
	{
		gender_ = gender;
	}
}
