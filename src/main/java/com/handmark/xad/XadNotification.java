/*
 * Sends one notify request per run to the ad server for a listing, using the base URL that
 * XadRequest holds. Failures are only logged.
 */
package com.handmark.xad;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Tells the ad server what was done with a listing: events such as "call,click".
 */
public class XadNotification implements Runnable
{
	private static final String TAG = "xad:XadNotification";

	private String mPartnerId;
	private String mListingId;
	private String[] mEvents;

	public XadNotification(String partnerId, String listingId, String[] events)
	{
		mPartnerId = partnerId;
		mListingId = listingId;
		mEvents = events;
	}

	/**
	 * The partner and listing are URL-encoded; events go in joined by commas as given, so
	 * {"call","click"} gives "events=call,click".
	 */
	public void run()
	{
		try
		{
			MppServerBase.fetch(XadRequest.getBaseUrl() + "notify?partner=" + URLEncoder.encode(mPartnerId, "UTF-8")
				+ "&listing=" + URLEncoder.encode(mListingId, "UTF-8") + "&events=" + String.join(",", mEvents));
		}
		catch (IOException e)
		{
			// An I/O failure is logged as a warning and the notice is dropped, with no retry.
			Diagnostics.w(TAG, e);
		}
	}
}
