package com.handmark.mpp.data.sports;

import java.util.HashMap;

/**
 * Something that happened in a game, of a type (PENALTY for hockey), told by named properties.
 */
public class SportsAction
{
	public static final int PENALTY = 9;

	private int mType = 0;
	private HashMap<String, String> mProperties = new HashMap<String, String>();

	protected SportsAction(int type)
	{
		mType = type;
	}

	public static SportsAction Create(int type)
	{
		return new SportsAction(type);
	}

	public int getType()
	{
		return mType;
	}

	public void setProperty(String key, String value)
	{
		mProperties.put(key, value);
	}

	/**
	 * The property, or "" when it is not set.
	 */
	public String getProperty(String key)
	{
		String value = mProperties.get(key);
		return value != null ? value : "";
	}
}
