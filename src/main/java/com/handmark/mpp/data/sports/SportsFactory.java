package com.handmark.mpp.data.sports;

/**
 * Makes the players of the sports model.
 */
public class SportsFactory
{
	public static final int BASEBALL = 1;
	public static final int BASKETBALL = 2;
	public static final int FOOTBALL = 3;
	public static final int HOCKEY = 4;
	public static final int SOCCER = 5;

	/**
	 * A new player of the sport; the baseball parser makes its pitchers itself. A team given here
	 * gets the player; with null the caller adds it.
	 */
	public static Player createPlayer(int sport, Team team)
	{
		Player player = new Player(sport);
		if (team != null)
			team.addPlayer(player);
		return player;
	}
}
