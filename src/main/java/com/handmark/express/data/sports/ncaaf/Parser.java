/*
 * Reads 14 team stat tokens in stream order into non-sequential stat slots (1, 31, 32, 17, 16, 19,
 * 15, 33 to 37, 13, 12) and reads no player records. Reordering these calls changes which slot
 * each token fills.
 */
package com.handmark.express.data.sports.ncaaf;

import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.mpp.data.sports.Team;

import java.io.EOFException;

public class Parser extends GameDetailsParser
{
	public Parser()
	{
		super(9);
	}

	protected void parsestats(Team team) throws EOFException {

		team.setStat(1,tp.NextToken());
		team.setStat(31,tp.NextToken());
		team.setStat(32,tp.NextToken());
		team.setStat(17,tp.NextToken());
		team.setStat(16,tp.NextToken());
		team.setStat(19,tp.NextToken());
		team.setStat(15,tp.NextToken());
		team.setStat(33,tp.NextToken());
		team.setStat(34,tp.NextToken());
		team.setStat(35,tp.NextToken());
		team.setStat(36,tp.NextToken());
		team.setStat(37,tp.NextToken());
		team.setStat(13,tp.NextToken());
		team.setStat(12,tp.NextToken());		
	}
}
