package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the express proxy's sports calls (SPO_bs_scoreboard, and SPO_bs_<league> for a
 * team list or a game's details), answered from stubs/data/sports.txt. The formats are in
 * stubs/README.md.
 */
public class SportsProxy
{
	public static void register(ProxyServer proxy)
	{
		proxy.register("SPO_bs_scoreboard", new ProxyServer.Command()
		{
			public byte[] answer(ProxyServer.Call call) throws IOException
			{
				return scoreboard(call.param("p2"));
			}
		});
		List<String[]> leagues;
		try
		{
			leagues = records("league");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		for (final String[] league : leagues)
		{
			proxy.register("SPO_bs_" + league[1].toLowerCase(), new ProxyServer.Command()
			{
				public byte[] answer(ProxyServer.Call call) throws IOException
				{
					if (call.param("p1").equals("team_list"))
						return teamList(league);
					return gameInfo(league, call.param("p2"));
				}
			});
		}
	}

	/**
	 * The data file's records of a kind, each split into its fields (kind first).
	 */
	private static List<String[]> records(String kind) throws IOException
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String line : StandInServer.readData("sports.txt").split("\n"))
		{
			String[] fields = line.trim().split("\\|", -1);
			if (fields[0].equals(kind))
				found.add(fields);
		}
		return found;
	}

	/**
	 * The games of the leagues that the request names ("nba,nhl,ncaaf:TOP 25,...").
	 */
	private static byte[] scoreboard(String leagues) throws IOException
	{
		List<String> asked = new ArrayList<String>();
		for (String league : leagues.toLowerCase().split(","))
			asked.add(league.split(":")[0]);
		StringBuilder games = new StringBuilder();
		int count = 0;
		for (String[] game : records("game"))
		{
			if (asked.contains(game[1].toLowerCase()))
			{
				games.append(league(game[1])[2]);
				for (int i = 1; i < game.length; i++)
					games.append("~").append(game[i]);
				games.append("~");
				count++;
			}
		}
		return bytes("start~games-" + count + "~" + games);
	}

	private static byte[] teamList(String[] league) throws IOException
	{
		StringBuilder teams = new StringBuilder();
		int count = 0;
		for (String[] team : records("team"))
		{
			if (team[1].equals(league[1]))
				teams.append("team-").append(++count).append("~").append(team[2]).append("~").append(team[3]).append("~");
		}
		return bytes("start~teams-" + count + "~" + teams);
	}

	/**
	 * The away team, then the home team: its id, its stats, then the lists that the league's
	 * record names, in that order, each a count token and records led by a numbered token.
	 */
	private static byte[] gameInfo(String[] league, String eventId) throws IOException
	{
		for (String[] game : records("game"))
		{
			if (game[1].equals(league[1]) && game[2].equals(eventId))
			{
				StringBuilder details = new StringBuilder("start~");
				for (String team : new String[] { game[4], game[6] })
				{
					details.append(team).append("~");
					appendFields(details, matching("stats", eventId, team).get(0));
					for (String kind : league[3].split(","))
					{
						if (kind.length() == 0)
							continue;
						List<String[]> items = matching(kind, eventId, team);
						details.append(kind).append("s-").append(items.size()).append("~");
						for (int i = 0; i < items.size(); i++)
						{
							details.append(kind).append("-").append(i + 1).append("~");
							appendFields(details, items.get(i));
						}
					}
				}
				return bytes(details.toString());
			}
		}
		return bytes("error~no game " + eventId + "~");
	}

	private static List<String[]> matching(String kind, String eventId, String team) throws IOException
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String[] record : records(kind))
			if (record[1].equals(eventId) && record[2].equals(team))
				found.add(record);
		return found;
	}

	/**
	 * The record's values, after its kind, event and team.
	 */
	private static void appendFields(StringBuilder sb, String[] record)
	{
		for (String value : Arrays.asList(record).subList(3, record.length))
			sb.append(value).append("~");
	}

	private static String[] league(String name) throws IOException
	{
		for (String[] league : records("league"))
			if (league[1].equals(name))
				return league;
		return null;
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}
}
