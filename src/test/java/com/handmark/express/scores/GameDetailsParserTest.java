/*
 * Checks GameDetailsParser against hand-built "~"-delimited feeds. Each team is an id, then a run
 * of team stats whose length depends on the sport, then sections written as "label-count~"
 * followed by that many entries. values and person build these runs so that each value names its
 * slot, e.g. "t13" is team stat 13. create is tried with the numbers used for the baseball,
 * basketball, football and hockey inputs, and with two numbers that give no parser.
 */
package com.handmark.express.scores;

import static org.junit.Assert.*;

import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.baseball.BaseballPitcher;

import org.junit.Test;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * The rules of each sport's details parser: token order, counted lists, stat slots.
 */
public class GameDetailsParserTest
{
	/** n values "p1".."pn", each followed by the delimiter. */
	private static String values(String prefix, int n)
	{
		// Worked example: values("p", 3) gives "p1~p2~p3~".
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++)
			sb.append(prefix).append(i).append("~");
		return sb.toString();
	}

	private static String person(String first, String last, String prefix, int stats)
	{
		// Worked example: person("A", "One", "b", 2) gives "x~A~One~b1~b2~".
		return "x~" + first + "~" + last + "~" + values(prefix, stats);
	}

	@Test
	public void baseballReadsBattersThenPitchersAfterThirteenStats() throws Exception
	{
		// Thirteen team stats come first, then a batters section counted as 2, then a bare "1~"
		// count before one pitcher with 14 stats. The "</SPO_bs_mlb>~" trailer follows both teams.
		String team = values("t", 13) + "batters-2~" + person("A", "One", "b", 20) + person("B", "Two", "c", 20)
			+ "1~" + person("P", "Three", "p", 14);
		ArrayList<Team> teams = GameDetailsParser.create(6).parse("BOS~" + team + "NYY~" + team + "</SPO_bs_mlb>~");
		assertEquals("BOS", teams.get(0).Id);
		assertEquals("NYY", teams.get(1).Id);
		Team away = teams.get(0);
		assertEquals("t13", away.getStat(13));
		assertEquals(3, away.getPlayers().size());
		// Players keep their feed order: the two batters come first and the pitcher sits at index
		// 2.
		Player batter = away.getPlayers().get(1);
		assertFalse(batter instanceof BaseballPitcher);
		assertEquals("Two", batter.getProperty("last"));
		assertEquals("c20", batter.getStat(20));
		Player pitcher = away.getPlayers().get(2);
		assertTrue(pitcher instanceof BaseballPitcher);
		assertEquals("P", pitcher.getProperty("first"));
		assertEquals("p14", pitcher.getStat(14));
		// The pitcher's 14 values fill slots 1 to 14, so slot 15 stays null.
		assertNull(pitcher.getStat(15));
	}

	@Test
	public void basketballReadsTwentyFiveStatsAndOneCountedPlayerList() throws Exception
	{
		String away = "LAL~" + values("a", 25) + "players-1~" + person("M", "Reed", "m", 15);
		String home = "BOS~" + values("h", 25) + "players-0~";
		ArrayList<Team> teams = GameDetailsParser.create(8).parse(away + home);
		assertEquals("a25", teams.get(0).getStat(25));
		assertEquals("m15", teams.get(0).getPlayers().get(0).getStat(15));
		assertEquals("BOS", teams.get(1).Id);
		assertEquals("h1", teams.get(1).getStat(1));
		// The home team's "players-0~" gives an empty list rather than failing.
		assertEquals(0, teams.get(1).getPlayers().size());
	}

	@Test
	public void footballStoresItsFourteenStatsUnderTheirSlots() throws Exception
	{
		ArrayList<Team> teams = GameDetailsParser.create(9).parse("UNC~" + values("u", 14) + "DUKE~" + values("d", 14));
		Team away = teams.get(0);
		// Football values are not stored in feed order. The second value, "u2", goes to slot 31
		// and the fourteenth, "u14", to slot 12.
		assertEquals("u1", away.getStat(1));
		assertEquals("u2", away.getStat(31));
		assertEquals("u4", away.getStat(17));
		assertEquals("u7", away.getStat(15));
		assertEquals("u13", away.getStat(13));
		assertEquals("u14", away.getStat(12));
		assertEquals("DUKE", teams.get(1).Id);
		assertEquals("d14", teams.get(1).getStat(12));
	}

	@Test
	public void hockeyReadsPenaltiesSkatersThenGoalies() throws Exception
	{
		// A penalty entry carries first, last, time elapsed, period, name and level. Skaters and
		// goalies each carry one stat, but a skater's goes to slot 1 and a goalie's to slot 2.
		String team = values("t", 5) + "penalties-1~x~Erik~Lind~14:30~2~Roughing~Minor~"
			+ "skaters-1~x~Noah~Grant~1~goalies-1~x~Pete~Mason~26~";
		ArrayList<Team> teams = GameDetailsParser.create(13).parse("NYR~" + team + "CAR~" + team);
		Team home = teams.get(1);
		assertEquals("t5", home.getStat(5));
		// Penalties become event actions of type PENALTY, not players, so the players list holds
		// only the skater and the goalie.
		SportsAction penalty = home.getEventActions().get(0);
		assertEquals(SportsAction.PENALTY, penalty.getType());
		assertEquals("Lind", penalty.getProperty("last"));
		assertEquals("14:30", penalty.getProperty("time_elapsed"));
		assertEquals("2", penalty.getProperty("period"));
		assertEquals("Roughing", penalty.getProperty("penalty_name"));
		assertEquals("Minor", penalty.getProperty("penalty_level"));
		Player skater = home.getPlayers().get(0);
		assertEquals("1", skater.getStat(1));
		assertNull(skater.getStat(2));
		Player goalie = home.getPlayers().get(1);
		assertEquals("Mason", goalie.getProperty("last"));
		assertEquals("26", goalie.getStat(2));
		assertNull(goalie.getStat(1));
	}

	@Test
	public void shortDetailsFailAndSportsWithoutAParserHaveNone() throws Exception
	{
		try
		{
			// The penalties count claims two entries but only one follows, so the read runs off
			// the end and must throw EOFException.
			GameDetailsParser.create(13).parse("NYR~" + values("t", 5) + "penalties-2~x~Erik~Lind~14:30~2~Roughing~Minor~");
			fail("read past the end");
		}
		catch (EOFException e)
		{
		}
		assertNull(GameDetailsParser.create(12));
		assertNull(GameDetailsParser.create(1));
	}
}
