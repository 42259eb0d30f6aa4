package com.handmark.xad;

/**
 * A typed link of a listing (profile, business, details, more_info) and its click URL.
 */
public class XadUrl
{
	private String mType;
	private String mClick;

	public XadUrl(String type, String click)
	{
		mType = type;
		mClick = click;
	}

	public String getType()
	{
		return mType;
	}

	public String getClick()
	{
		return mClick;
	}
}
