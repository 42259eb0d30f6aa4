/*
 * Builds one team's box score from the inherited token stream tp, reading tokens strictly in
 * sequence, so the order of the NextToken calls is the record layout. The team overload reads team
 * stats and then two counted blocks of player records, passing each record to the Player or
 * BaseballPitcher overload; the two differ only in how many stat tokens they consume. Adding,
 * removing or reordering any NextToken call shifts every later field.
 */
package com.handmark.express.data.sports.mlb;

import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.express.data.sports.SportsConstants;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsFactory;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.baseball.BaseballPitcher;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class Parser extends GameDetailsParser
{
	public Parser()
	{
		super(6);
	}

	/**
	 * Consumes 13 team stat tokens into slots 1 to 13, then a batch of general player records and
	 * a batch of pitcher records, each batch preceded by its own count token.
	 */
	protected void parsestats(Team team) throws EOFException {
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
		
		String sline = tp.NextToken();
		// The count is the text after the last hyphen, so a header such as "x-9" yields 9 records;
		// with no hyphen, lastIndexOf gives -1, and the whole token is parsed.
		int nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));
		Player player;
		
		for (int ii=0; ii<nbr; ++ii)
		{
			player = SportsFactory.createPlayer(SportsConstants.mppSportFromCode(sportcode), null);
			parsestats(player);
			team.addPlayer(player);
		}
		sline = tp.NextToken();
		nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));

		for (int ii=0; ii<nbr; ++ii)
		{	
			player = new BaseballPitcher();
			// The cast makes the compiler pick the 14-stat pitcher overload; player is declared as
			// Player, so without it the 20-stat overload would run and misalign every token after
			// it.
			parsestats((BaseballPitcher)player);
			team.addPlayer(player);
		}
	}
	protected void parsestats(Player player)	throws EOFException {
		// Each general player record is 23 tokens: one skipped, first and last name, then stats 1
		// to 20.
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
		player.setStat(16,tp.NextToken());
		player.setStat(17,tp.NextToken());
		player.setStat(18,tp.NextToken());
		player.setStat(19,tp.NextToken());
		player.setStat(20,tp.NextToken());
	}

	protected void parsestats(BaseballPitcher player)	throws EOFException {
		// A pitcher record is 17 tokens: one skipped, the two names, then stats 1 to 14.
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
	}
}
