package com.handmark.mpp.data.sports;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * One team of a game's details: its stats by slot number, its players and, for hockey, its
 * penalties.
 */
public class Team
{
	public String Id = "";
	private TreeMap<Integer, String> mStats = new TreeMap<Integer, String>();
	private ArrayList<Player> mPlayers = new ArrayList<Player>();
	private ArrayList<SportsAction> mActions = new ArrayList<SportsAction>();

	public Team(String id)
	{
		Id = id;
	}

	public void setStat(int slot, String value)
	{
		mStats.put(slot, value);
	}

	/**
	 * The stat in that slot, or null when the team has none there.
	 */
	public String getStat(int slot)
	{
		return mStats.get(slot);
	}

	public void addPlayer(Player player)
	{
		mPlayers.add(player);
	}

	public ArrayList<Player> getPlayers()
	{
		return mPlayers;
	}

	public void addEventAction(SportsAction action)
	{
		mActions.add(action);
	}

	public ArrayList<SportsAction> getEventActions()
	{
		return mActions;
	}
}
