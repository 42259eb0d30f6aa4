/*
 * Fills one team from the inherited token stream tp: 25 team stat tokens go into slots 1 to 25,
 * then a count header gives the number of player records, each read by the Player overload. Tokens
 * are consumed strictly in order, so the sequence of NextToken calls defines the record layout.
 */
package com.handmark.express.data.sports.nba;

import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.express.data.sports.SportsConstants;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsFactory;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class Parser extends GameDetailsParser
{
	public Parser()
	{
		super(8);
	}
	
	protected void parsestats(Team team) throws EOFException {
		int ii;
		Player player;
		team.setStat(1,tp.NextToken());
		team.setStat(2,tp.NextToken());
		team.setStat(3,tp.NextToken());
		team.setStat(4,tp.NextToken());
		team.setStat(5,tp.NextToken());
		team.setStat(6,tp.NextToken());
		team.setStat(7,tp.NextToken());
		team.setStat(8,tp.NextToken());
		team.setStat(9,tp.NextToken());
		team.setStat(10,tp.NextToken());
		team.setStat(11,tp.NextToken());
		team.setStat(12,tp.NextToken());
		team.setStat(13,tp.NextToken());
		team.setStat(14,tp.NextToken());
		team.setStat(15,tp.NextToken());
		team.setStat(16,tp.NextToken());
		team.setStat(17,tp.NextToken());
		team.setStat(18,tp.NextToken());
		team.setStat(19,tp.NextToken());
		team.setStat(20,tp.NextToken());
		team.setStat(21,tp.NextToken());
		team.setStat(22,tp.NextToken());
		team.setStat(23,tp.NextToken());
		team.setStat(24,tp.NextToken());
		team.setStat(25,tp.NextToken());
		
		String sline;
		int nbr;
		sline = tp.NextToken();
		// The count is the text after the last hyphen, so "x-12" gives 12 player records; a token
		// with no hyphen is parsed whole.
		nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));

		for (ii=0; ii<nbr; ++ii)
		{	
			// Each player is created through SportsFactory for the sport mapped from the inherited
			// sportcode, and is filled before it is added to the team.
			player = SportsFactory.createPlayer(SportsConstants.mppSportFromCode(sportcode), null);
			parsestats(player);
			team.addPlayer(player);
		}
	}
	
	protected void parsestats(Player player)	throws EOFException
	{
		// A player record is 18 tokens: one skipped, first and last name, then stats 1 to 15.
		tp.NextToken(); // skip leading token
		player.setProperty("first",tp.NextToken());
		player.setProperty("last",tp.NextToken());
		player.setStat(1,tp.NextToken());
		player.setStat(2,tp.NextToken());
		player.setStat(3,tp.NextToken());
		player.setStat(4,tp.NextToken());
		player.setStat(5,tp.NextToken());
		player.setStat(6,tp.NextToken());
		player.setStat(7,tp.NextToken());
		player.setStat(8,tp.NextToken());
		player.setStat(9,tp.NextToken());
		player.setStat(10,tp.NextToken());
		player.setStat(11,tp.NextToken());
		player.setStat(12,tp.NextToken());
		player.setStat(13,tp.NextToken());
		player.setStat(14,tp.NextToken());
		player.setStat(15,tp.NextToken());
	}
}
