package com.handmark.express.data.sports;

import com.handmark.express.common.TokenParser;
import com.handmark.mpp.data.sports.Team;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * Reads a game's details, the text after the reply's start token: the away team, then the home
 * team, each its id followed by the stats that the sport's parser reads.
 */
public abstract class GameDetailsParser
{
	private static final String Delimiter = "~";

	protected TokenParser tp = null;
	protected int sportcode = 0;

	public GameDetailsParser(int sportCode)
	{
		sportcode = sportCode;
	}

	/**
	 * The parser of a sport's details, or null for a sport that has none.
	 */
	public static GameDetailsParser create(int sportCode)
	{
		switch (sportCode)
		{
			case 6: return new com.handmark.express.data.sports.mlb.Parser();
			case 8: return new com.handmark.express.data.sports.nba.Parser();
			case 9: return new com.handmark.express.data.sports.ncaaf.Parser();
			case 13: return new com.handmark.express.data.sports.nhl.Parser();
		}
		return null;
	}

	/**
	 * The away and the home team, in that order. Text left after them is not read.
	 */
	public ArrayList<Team> parse(String details) throws EOFException
	{
		// Back to the reply's own bytes, which the call decoded with the default charset.
		tp = new TokenParser(details.getBytes());
		tp.SetDelimiter(Delimiter);
		ArrayList<Team> teams = new ArrayList<Team>();
		for (int i = 0; i < 2; i++)
		{
			Team team = new Team(tp.NextToken());
			parsestats(team);
			teams.add(team);
		}
		return teams;
	}

	protected abstract void parsestats(Team team) throws EOFException;
}
