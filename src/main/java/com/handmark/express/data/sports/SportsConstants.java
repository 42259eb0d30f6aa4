package com.handmark.express.data.sports;

import com.handmark.mpp.data.sports.SportsFactory;

/**
 * The express sport codes: 6 MLB, 8 NBA, 9 NCAAF, 10 NCAAB, 11 NCAAW, 12 NFL, 13 NHL, and the
 * soccer leagues 1, 2, 4, 5, 14, 15, 16, 17.
 */
public class SportsConstants
{
	public static boolean isSoccerSport(int sportCode)
	{
		return soccerLeagueIDFromSport(sportCode).length() > 0;
	}

	/**
	 * The proxy's id of a soccer league, in the order the scoreboard request names them; "" for
	 * other sports.
	 */
	public static String soccerLeagueIDFromSport(int sportCode)
	{
		switch (sportCode)
		{
			case 1: return "bund";
			case 2: return "epl";
			case 4: return "scot";
			case 5: return "liga";
			case 14: return "fran";
			case 15: return "seri";
			case 16: return "uefa";
			case 17: return "chlg";
		}
		return "";
	}

	/**
	 * The sports model's sport of a code. Codes with no feed of their own fall back to baseball,
	 * as their requests do.
	 */
	public static int mppSportFromCode(int sportCode)
	{
		switch (sportCode)
		{
			case 8:
			case 10:
			case 11:
				return SportsFactory.BASKETBALL;
			case 9:
			case 12:
				return SportsFactory.FOOTBALL;
			case 13:
				return SportsFactory.HOCKEY;
		}
		return isSoccerSport(sportCode) ? SportsFactory.SOCCER : SportsFactory.BASEBALL;
	}
}
