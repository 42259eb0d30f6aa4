/*
 * Reads one team from the inherited token stream tp: five team stats, then three counted blocks in
 * a fixed order (penalties, skaters, goalies). Penalties become SportsAction events attached to
 * the team. Skaters and goalies share one record reader, whose flag picks the slot for their
 * single stat.
 */
package com.handmark.express.data.sports.nhl;

import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.express.data.sports.SportsConstants;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsFactory;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class Parser extends GameDetailsParser
{
	public Parser()
	{
		super(13);
	}

	protected void parsestats(Team team) throws EOFException {
		team.setStat(1,tp.NextToken());
		team.setStat(2,tp.NextToken());
		team.setStat(3,tp.NextToken());
		team.setStat(4,tp.NextToken());
		team.setStat(5,tp.NextToken());
		
		SportsAction penalty;
		String sline;
		int nbr;
		sline = tp.NextToken();
		// The count is the text after the last hyphen, so "x-4" yields four penalty records.
		nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));
		
		int ii;
		for (ii=0; ii<nbr; ++ii)
		{	
			penalty = SportsAction.Create(SportsAction.PENALTY);
			parseaction(penalty);
			team.addEventAction(penalty);
		}
		
		Player player;
		sline = tp.NextToken();
		nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));
		for (ii=0; ii<nbr; ++ii)
		{	
			player = SportsFactory.createPlayer(SportsConstants.mppSportFromCode(sportcode), null);
			// Skater records pass false and store their stat in slot 1; the goalie block below
			// passes true for slot 2.
			parsestats(player,false);
			team.addPlayer(player);
		}
		
		sline = tp.NextToken();
		nbr = Utils.ParseInteger(sline.substring(sline.lastIndexOf("-")+1));
		for (ii=0; ii<nbr; ++ii)
		{	
			player = SportsFactory.createPlayer(SportsConstants.mppSportFromCode(sportcode), null);
			parsestats(player,true);
			team.addPlayer(player);
		}
	}

	protected void parsestats(Player player, boolean goalie) throws EOFException
	{
		// A player record is four tokens: one skipped, first name, last name and one stat.
		tp.NextToken(); // skip leading token
		player.setProperty("first",tp.NextToken());
		player.setProperty("last",tp.NextToken());
		if (goalie)
			player.setStat(2,tp.NextToken());
		else
			player.setStat(1,tp.NextToken());
	}

	
	protected void parseaction(SportsAction penalty) throws EOFException
	{
		// Each penalty record is seven tokens: one skipped, the player's names, then elapsed time,
		// period, penalty name and level, all kept as strings.
		tp.NextToken(); // skip leading token
		penalty.setProperty("first",tp.NextToken());
		penalty.setProperty("last",tp.NextToken());

		penalty.setProperty("time_elapsed",tp.NextToken());
		penalty.setProperty("period",tp.NextToken());
		penalty.setProperty("penalty_name",tp.NextToken());
		penalty.setProperty("penalty_level",tp.NextToken());
	}

	
}
