package com.handmark.express.data.sports;

import com.handmark.express.common.ProxyServerBase;

import java.io.EOFException;

/**
 * A team of a sport's team list: its id, as the scoreboard and the game requests name it, and
 * its name.
 */
public class TeamAbstract
{
	public String Id = "";
	public String Name = "";

	/**
	 * Reads the team's tokens: id, name.
	 */
	public TeamAbstract(ProxyServerBase ps) throws EOFException
	{
		Id = ps.NextToken();
		Name = ps.NextToken();
	}
}
