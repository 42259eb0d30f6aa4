package com.handmark.mpp.widget;

/**
 * Counts the screens shown since launch, for interstitial ads.
 */
public class AdInterstitialView
{
	private static int mViewCount = 0;

	public static void resetViewCounters()
	{
		mViewCount = 0;
	}
}
