package com.handmark.express.data.sports;

/**
 * Gets the teams of a sport.
 */
public interface SportsTeamListListener
{
	void onTeamListAvailable(int sportCode, TeamList teams);
}
