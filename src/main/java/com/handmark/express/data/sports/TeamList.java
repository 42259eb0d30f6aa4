package com.handmark.express.data.sports;

import java.util.HashMap;

/**
 * The teams of one sport, by id.
 */
public class TeamList
{
	private int mSportCode = 0;
	private HashMap<String, TeamAbstract> mTeams = new HashMap<String, TeamAbstract>();

	public TeamList(int sportCode)
	{
		mSportCode = sportCode;
	}

	public void addTeam(TeamAbstract team)
	{
		mTeams.put(team.Id, team);
	}

	/**
	 * The team with that id, or null.
	 */
	public TeamAbstract getTeam(String id)
	{
		return mTeams.get(id);
	}
}
