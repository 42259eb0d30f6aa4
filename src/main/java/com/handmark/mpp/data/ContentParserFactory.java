/*
 * Keeps one shared registry, created lazily, that maps a custom attribute string to its
 * ContentParser. A second registration for an attribute replaces the first, and getParser returns
 * null for an attribute that was never registered.
 */
package com.handmark.mpp.data;

import java.util.HashMap;

/**
 * The content parsers, by the custom attribute of the items they read.
 */
public class ContentParserFactory
{
	private static ContentParserFactory mInstance = null;
	private HashMap<String, ContentParser> mParsers = new HashMap<String, ContentParser>();

	public static synchronized ContentParserFactory getInstance()
	{
		if (mInstance == null)
			mInstance = new ContentParserFactory();
		return mInstance;
	}

	public synchronized void registerParser(String attribute, ContentParser parser)
	{
		mParsers.put(attribute, parser);
	}

	public synchronized ContentParser getParser(String attribute)
	{
		return mParsers.get(attribute);
	}
}
