/*
 * Holds one listing parsed from a DOM element: id, star rating, coordinates, named text properties
 * and click URLs keyed by type. Callers read it through getters. Absent attributes come back from
 * the DOM as empty strings, which hasLatLong and getProperty rely on.
 */
package com.handmark.xad;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * One local listing of the ad server's reply:
 * {@code <listing id rating lat long><property name="...">value</property><url type click/></listing>}.
 */
public class XadListing
{
	private String mId;
	private int mRating;
	private String mLat;
	private String mLong;
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	private HashMap<String, XadUrl> mUrls = new HashMap<String, XadUrl>();

	XadListing(Element e)
	{
		mId = e.getAttribute("id");
		// An absent rating becomes 0; a non-numeric one makes Integer.parseInt throw out of the
		// constructor.
		mRating = e.getAttribute("rating").length() > 0 ? Integer.parseInt(e.getAttribute("rating")) : 0;
		mLat = e.getAttribute("lat");
		mLong = e.getAttribute("long");
		// getElementsByTagName also finds nested elements. A repeated name keeps the last value,
		// because put replaces the earlier one.
		NodeList properties = e.getElementsByTagName("property");
		for (int i = 0; i < properties.getLength(); i++)
		{
			Element p = (Element)properties.item(i);
			mProperties.put(p.getAttribute("name"), p.getTextContent());
		}
		NodeList urls = e.getElementsByTagName("url");
		// URLs are keyed by their type attribute, so two urls of one type leave only the later.
		for (int i = 0; i < urls.getLength(); i++)
		{
			Element u = (Element)urls.item(i);
			mUrls.put(u.getAttribute("type"), new XadUrl(u.getAttribute("type"), u.getAttribute("click")));
		}
	}

	public String getID()
	{
		return mId;
	}

	/**
	 * "" for a property the listing lacks.
	 */
	public String getProperty(String name)
	{
		String value = mProperties.get(name);
		// Callers never get null, so the result can be shown or concatenated directly.
		return value != null ? value : "";
	}

	/**
	 * 0 to 5 stars.
	 */
	public int getRating()
	{
		return mRating;
	}

	public boolean hasLatLong()
	{
		// True only when both attributes were present and non-empty.
		return mLat.length() > 0 && mLong.length() > 0;
	}

	/**
	 * Joins the two strings as given, e.g. "40.7" and "-74.0" give "40.7,-74.0".
	 */
	public String getLatLong()
	{
		return mLat + "," + mLong;
	}

	/**
	 * Returns null for a type the listing had no url element for.
	 */
	public XadUrl getUrl(String type)
	{
		return mUrls.get(type);
	}
}
