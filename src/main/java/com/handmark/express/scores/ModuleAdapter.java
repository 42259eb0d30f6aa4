package com.handmark.express.scores;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.common.TokenParser;
import com.handmark.express.data.sports.GameDetailsParser;
import com.handmark.express.data.sports.SportsConstants;
import com.handmark.express.data.sports.SportsGameListener;
import com.handmark.express.data.sports.SportsScoresUpdateListener;
import com.handmark.express.data.sports.SportsTeamListListener;
import com.handmark.express.data.sports.TeamAbstract;
import com.handmark.express.data.sports.TeamList;
import com.handmark.express.server.SupercallSportsGame;
import com.handmark.express.server.SupercallSportsScoreboard;
import com.handmark.express.server.SupercallSportsTeamList;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsAction;
import com.handmark.mpp.data.sports.SportsFactory;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.baseball.BaseballPitcher;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The scores module of the gateway strip: one item per game of the scoreboard, its teams named
 * from their sport's team list. Its detail lists the games; tapping one fetches its details and
 * shows them under it.
 */
public class ModuleAdapter extends BaseModule implements SportsScoresUpdateListener, SportsTeamListListener, OnAccountCreateListener
{
	private static final String TAG = "scores:ModuleAdapter";
	private static final String CHANNEL = "SCORES";
	private static final long STALE_LIMIT = 2 * 60000L;

	/**
	 * Shared by every instance, since the module list makes instances of its own; changed on the
	 * main thread only.
	 */
	private static ArrayList<Game> sGames = new ArrayList<Game>();
	private static long sLastUpdated = 0;
	private static HashMap<Integer, TeamList> sTeamLists = new HashMap<Integer, TeamList>();

	private MyHandler mHandler = new MyHandler();
	private ArrayList<Game> mNewGames = null;
	private boolean mListening = false;

	/**
	 * One game of the scoreboard.
	 */
	static class Game
	{
		int Sport;
		String League, EventId, Status, AwayId, AwayScore, HomeId, HomeScore;

		/**
		 * Reads the game's tokens: sport code, league, event id, status, then the away and the
		 * home team, each its id and score.
		 */
		Game(TokenParser tp) throws EOFException
		{
			Sport = Utils.ParseInteger(tp.NextToken());
			League = tp.NextToken();
			EventId = tp.NextToken();
			Status = tp.NextToken();
			AwayId = tp.NextToken();
			AwayScore = tp.NextToken();
			HomeId = tp.NextToken();
			HomeScore = tp.NextToken();
		}
	}

	@Override
	public void initialize(Context context, ModuleCallback callback)
	{
		Diagnostics.i(TAG, "initialize");
		mContext = context;
		mCallback = callback;
		mName = context.getString(R.string.scores_module_name);
		mDesc = context.getString(R.string.scores_module_desc);
		mEnabled = true;
		refreshViewItems();
		if (isStale())
			update();
	}

	@Override
	public boolean isStale()
	{
		return new Date().getTime() - sLastUpdated >= STALE_LIMIT;
	}

	/**
	 * Fetches the scoreboard. The calls need the express account: without one it is made first,
	 * or awaited when another channel is making it.
	 */
	@Override
	public void update()
	{
		Diagnostics.i(TAG, "update");
		ExpressSettings settings = ExpressSettings.getInstance();
		if (settings.getAUID().length() > 0)
		{
			SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
			ps.Items.add(new SupercallSportsScoreboard(this));
			new Thread(ps).start();
		}
		else if (!settings.isAccountCreateInProcess())
		{
			settings.setAccountCreateInProcess(true);
			SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
			SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
			ps.setAllowNoAccount(true);
			new Thread(ps).start();
		}
		else if (!mListening)
		{
			mListening = true;
			SuperCallAccountMgmt.setOnAccountCreateListener(this);
		}
	}

	public void onCreateSucceeded()
	{
		mHandler.post(mUpdate);
	}

	public void onCreateFailed()
	{
		Diagnostics.w(TAG, "onCreateFailed");
	}

	/**
	 * The scoreboard: a count token ("games-N"), then N games. Kept for the main thread, which
	 * shows it when the call ends.
	 */
	public void onScoresUpdated(String scores)
	{
		TokenParser tp = new TokenParser(scores.getBytes());
		tp.SetDelimiter("~");
		ArrayList<Game> games = new ArrayList<Game>();
		try
		{
			String count = tp.NextToken();
			int nbr = Utils.ParseInteger(count.substring(count.lastIndexOf("-") + 1));
			for (int i = 0; i < nbr; i++)
				games.add(new Game(tp));
			mNewGames = games;
		}
		catch (EOFException e)
		{
			Diagnostics.e(TAG, "scoreboard ended early");
		}
	}

	public void onTeamListAvailable(final int sportCode, final TeamList teams)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				sTeamLists.put(sportCode, teams);
			}
		});
	}

	/**
	 * Asks in one request for the team lists of the scoreboard's sports that have none yet.
	 */
	private void requestTeamLists()
	{
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
		ArrayList<Integer> sports = new ArrayList<Integer>();
		for (Game game : sGames)
		{
			if (!sTeamLists.containsKey(game.Sport) && !sports.contains(game.Sport))
			{
				sports.add(game.Sport);
				ps.Items.add(new SupercallSportsTeamList(game.Sport, this));
			}
		}
		if (sports.size() > 0)
			new Thread(ps).start();
	}

	private static String getTeamName(int sportCode, String id)
	{
		TeamList teams = sTeamLists.get(sportCode);
		TeamAbstract team = teams != null ? teams.getTeam(id) : null;
		return team != null ? team.Name : id;
	}

	@Override
	protected int getCacheCount()
	{
		return sGames.size();
	}

	@Override
	protected Object getCacheItem(int position)
	{
		return sGames.get(position);
	}

	@Override
	protected View getCacheItemView(Object item)
	{
		Game game = (Game)item;
		View view = LayoutInflater.from(mContext).inflate(R.layout.scores_item, null);
		((TextView)view.findViewById(R.id.scores_item_league)).setText(game.League);
		((TextView)view.findViewById(R.id.scores_item_away)).setText(getTeamName(game.Sport, game.AwayId));
		((TextView)view.findViewById(R.id.scores_item_away_score)).setText(game.AwayScore);
		((TextView)view.findViewById(R.id.scores_item_home)).setText(getTeamName(game.Sport, game.HomeId));
		((TextView)view.findViewById(R.id.scores_item_home_score)).setText(game.HomeScore);
		((TextView)view.findViewById(R.id.scores_item_status)).setText(game.Status);
		return view;
	}

	/**
	 * Every game of the scoreboard, one row each.
	 */
	@Override
	public View getDetailViewItem()
	{
		View detail = LayoutInflater.from(mContext).inflate(R.layout.scores_detail, null);
		final LinearLayout games = (LinearLayout)detail.findViewById(R.id.scores_games);
		for (final Game game : sGames)
		{
			View row = getCacheItemView(game);
			row.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showGame(games, v, game);
				}
			});
			games.addView(row);
		}
		return detail;
	}

	/**
	 * Opens the game's details under its row, in place of the ones open before, and fetches them.
	 */
	private void showGame(LinearLayout games, View row, Game game)
	{
		View open = games.findViewById(R.id.scores_game);
		if (open != null)
			games.removeView(open);
		View gameView = LayoutInflater.from(mContext).inflate(R.layout.scores_game, null);
		games.addView(gameView, games.indexOfChild(row) + 1);
		GameDetails details = new GameDetails(game, gameView);
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(details);
		ps.Items.add(new SupercallSportsGame(game.Sport, game.EventId, new Date(), details));
		new Thread(ps).start();
	}

	/**
	 * A team's name, its labelled stats, then a line per penalty and per player.
	 */
	private View getTeamView(int sportCode, Team team)
	{
		View view = LayoutInflater.from(mContext).inflate(R.layout.scores_team, null);
		int sport = SportsConstants.mppSportFromCode(sportCode);
		((TextView)view.findViewById(R.id.scores_team_name)).setText(getTeamName(sportCode, team.Id));
		StringBuilder stats = new StringBuilder();
		String[] labels = getStatLabels(sport, true, false);
		for (int i = 0; i < labels.length; i++)
			appendStat(stats, labels[i], team.getStat(i + 1));
		((TextView)view.findViewById(R.id.scores_team_stats)).setText(stats.toString());

		StringBuilder lines = new StringBuilder();
		for (SportsAction action : team.getEventActions())
		{
			if (action.getType() == SportsAction.PENALTY)
				lines.append(mContext.getString(R.string.scores_penalty, action.getProperty("period"), action.getProperty("time_elapsed"),
					action.getProperty("first"), action.getProperty("last"), action.getProperty("penalty_name"),
					action.getProperty("penalty_level"))).append("\n");
		}
		for (Player player : team.getPlayers())
		{
			lines.append(player.getProperty("first")).append(" ").append(player.getProperty("last"));
			labels = getStatLabels(player.getSport(), false, player instanceof BaseballPitcher);
			for (int i = 0; i < labels.length; i++)
				appendStat(lines, labels[i], player.getStat(i + 1));
			lines.append("\n");
		}
		((TextView)view.findViewById(R.id.scores_team_players)).setText(lines.toString().trim());
		return view;
	}

	/**
	 * The stat labels of a sport's teams, players or pitchers, by slot.
	 */
	private String[] getStatLabels(int sport, boolean team, boolean pitcher)
	{
		int id;
		switch (sport)
		{
			case SportsFactory.BASEBALL:
				id = team ? R.array.scores_team_baseball : (pitcher ? R.array.scores_pitcher_baseball : R.array.scores_player_baseball);
				break;
			case SportsFactory.BASKETBALL:
				id = team ? R.array.scores_team_basketball : R.array.scores_player_basketball;
				break;
			case SportsFactory.FOOTBALL:
				id = R.array.scores_team_football;
				break;
			default:
				id = team ? R.array.scores_team_hockey : R.array.scores_player_hockey;
		}
		return mContext.getResources().getStringArray(id);
	}

	private static void appendStat(StringBuilder sb, String label, String value)
	{
		if (label.length() > 0 && value != null)
			sb.append(sb.length() > 0 ? "  " : "").append(label).append(" ").append(value);
	}

	private Runnable mUpdate = new Runnable()
	{
		public void run()
		{
			update();
		}
	};

	/**
	 * A call ended: a new scoreboard replaces the old one and asks for the team lists it lacks;
	 * the items are built again, with the team names known now.
	 */
	private Runnable mDataArrived = new Runnable()
	{
		public void run()
		{
			if (mNewGames != null)
			{
				sGames = mNewGames;
				sLastUpdated = new Date().getTime();
				mNewGames = null;
				requestTeamLists();
			}
			refreshViewItems();
			notifyDataSetChanged();
		}
	};

	private class MyHandler extends Handler implements ISupportProgress
	{
		@Override
		public void onStartProgress(MppServerBase ps)
		{
		}

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode)
		{
			post(mDataArrived);
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc)
		{
			// The account is made: the scores can be fetched now.
			if (sc.getCallId() == 400)
				post(mUpdate);
		}

		@Override
		public void onCommandError(ISupportSupercall sc)
		{
		}

		@Override
		public void onAccountError(MppServerBase ps)
		{
		}
	}

	/**
	 * One game's details: read on the call's thread, shown on the main thread when it ends.
	 */
	private class GameDetails extends Handler implements ISupportProgress, SportsGameListener, Runnable
	{
		private Game mGame;
		private View mView;
		private ArrayList<Team> mTeams = null;

		GameDetails(Game game, View view)
		{
			mGame = game;
			mView = view;
		}

		public void onDetailsAvailable(int sportCode, String details)
		{
			GameDetailsParser parser = GameDetailsParser.create(sportCode);
			if (parser != null)
			{
				try
				{
					mTeams = parser.parse(details);
				}
				catch (EOFException e)
				{
					Diagnostics.e(TAG, "details of " + mGame.EventId + " ended early");
				}
			}
		}

		public void run()
		{
			TextView message = (TextView)mView.findViewById(R.id.scores_game_message);
			if (mTeams == null)
			{
				message.setText(R.string.scores_not_available);
				return;
			}
			message.setVisibility(View.GONE);
			LinearLayout teams = (LinearLayout)mView.findViewById(R.id.scores_game_teams);
			for (Team team : mTeams)
				teams.addView(getTeamView(mGame.Sport, team));
		}

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode)
		{
			post(this);
		}

		@Override
		public void onStartProgress(MppServerBase ps)
		{
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc)
		{
		}

		@Override
		public void onCommandError(ISupportSupercall sc)
		{
		}

		@Override
		public void onAccountError(MppServerBase ps)
		{
		}
	}
}
