/*
 * Fetches listings for a partner and its targeting parameters, and keeps the first listing and a
 * response code. run reports start, then completion, to the callback, so a caller reads
 * getResponseCode and getTopListing from onRequestComplete. The base URL is static and shared with
 * XadNotification, so setBaseUrl must be called before any request runs.
 */
package com.handmark.xad;

import android.content.Context;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the ad server for listings matching the targeting parameters, on its own thread.
 */
public class XadRequest implements Runnable
{
	private static final String TAG = "xad:XadRequest";
	private static String mBaseUrl = "";

	private String mPartnerId;
	private HashMap<String, String> mParams;
	private XadRequestCallback mCallback;
	/**
	 * Stays 0 until run ends; afterwards 200 on success, the server's HTTP code,
	 * NETWORK_UNAVAILABLE or 500.
	 */
	private int mResponseCode = 0;
	private XadListing mTopListing = null;

	public XadRequest(Context context, String partnerId, HashMap<String, String> params, XadRequestCallback callback)
	{
		mPartnerId = partnerId;
		mParams = params;
		mCallback = callback;
	}

	public static void setBaseUrl(String url)
	{
		mBaseUrl = url;
	}

	static String getBaseUrl()
	{
		return mBaseUrl;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	/**
	 * The first listing of the reply; null when it had none.
	 */
	public XadListing getTopListing()
	{
		return mTopListing;
	}

	public void run()
	{
		mCallback.onRequestStart(this);
		try
		{
			// Builds e.g. base + "request?partner=p&zip=10001". Values are encoded; keys go in as
			// they stand, in the HashMap's unspecified iteration order.
			StringBuilder url = new StringBuilder(mBaseUrl).append("request?partner=").append(URLEncoder.encode(mPartnerId, "UTF-8"));
			for (String key : mParams.keySet())
				url.append("&").append(key).append("=").append(URLEncoder.encode(mParams.get(key), "UTF-8"));
			byte[] data = MppServerBase.fetch(url.toString());
			NodeList listings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("listing");
			// Later listings are ignored, and a reply with none leaves mTopListing null while
			// still counting as 200.
			if (listings.getLength() > 0)
				mTopListing = new XadListing((org.w3c.dom.Element)listings.item(0));
			// Reached only once the fetch and the XML parse both succeed.
			mResponseCode = 200;
		}
		catch (MppServerBase.HttpException e)
		{
			mResponseCode = e.code;
		}
		catch (IOException e)
		{
			Diagnostics.w(TAG, e);
			mResponseCode = MppServerBase.NETWORK_UNAVAILABLE;
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
			// Any other failure, such as malformed XML, is reported as 500.
			mResponseCode = 500;
		}
		// Outside the try, so completion is reported after every outcome that is caught.
		mCallback.onRequestComplete(this);
	}
}
