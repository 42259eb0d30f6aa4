package com.handmark.youtube.server;

import android.net.Uri;

import com.handmark.mpp.data.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A search of the video service, made by UrlEnclosure. The service answers with the watch URLs
 * of the videos found, one a line, the best match first.
 */
public class VideoQuery
{
	private String mQuery;
	private String mCategory;
	private ArrayList<String> mResults = new ArrayList<String>();

	/**
	 * category narrows the search when not null.
	 */
	public VideoQuery(String query, String category)
	{
		mQuery = query;
		mCategory = category;
	}

	public String getUrl()
	{
		String url = Configuration.getProperty("video_search_url") + "search?q=" + Uri.encode(mQuery);
		return null == mCategory ? url : url + "&category=" + Uri.encode(mCategory);
	}

	public synchronized void setResults(byte[] data) throws UnsupportedEncodingException
	{
		mResults.clear();
		for (String line : new String(data, "UTF-8").split("\n"))
			if (line.trim().length() > 0)
				mResults.add(line.trim());
	}

	public synchronized boolean foundResults()
	{
		return mResults.size() > 0;
	}

	public synchronized String getFirstResult()
	{
		return foundResults() ? mResults.get(0) : "";
	}
}
