package com.handmark.mpp.data.sports;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * A player of a game's details: named properties ("first", "last") and stats by slot number. The
 * meaning of a slot is up to the player's sport.
 */
public class Player
{
	private int mSport = 0;
	private HashMap<String, String> mProperties = new HashMap<String, String>();
	private TreeMap<Integer, String> mStats = new TreeMap<Integer, String>();

	public Player(int sport)
	{
		mSport = sport;
	}

	/**
	 * One of the SportsFactory sports.
	 */
	public int getSport()
	{
		return mSport;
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

	public void setStat(int slot, String value)
	{
		mStats.put(slot, value);
	}

	/**
	 * The stat in that slot, or null when the player has none there.
	 */
	public String getStat(int slot)
	{
		return mStats.get(slot);
	}
}
