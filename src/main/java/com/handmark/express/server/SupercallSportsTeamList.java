/*
 * Requests the team list for one sport and parses it into a TeamList delivered to the listener
 * along with the sport code. The sport code chosen at construction sets both the feed name used in
 * getCommand and, for soccer, the league id placed in the URL. ProcessResponse scans forward to a
 * team count, then lets each TeamAbstract read its own fields from the shared token stream.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.sports.SportsConstants;
import com.handmark.express.data.sports.SportsTeamListListener;
import com.handmark.express.data.sports.TeamAbstract;
import com.handmark.express.data.sports.TeamList;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

/**
 * Class used to retrieve sports team data
 * 
 */
public class SupercallSportsTeamList implements ISupportSupercall {
	/**
	 * Private constants */
	private static final String TAG = "express:SupercallSportsTeamList";
	
	/**
	 * Protected member variables */
	protected String ProductID = "SPO";
	protected String FeedID = "bs_mlb";
	protected String Delimiter = "~";
	protected SportsTeamListListener mListener = null;
	protected int mSportCode = 0;

	/**
	 * Constructor to build the proxy request
	 * @param SportCode - identifies the sport to retrieve data for 
	 * @param listener - listener to receive the response
	 */
	public SupercallSportsTeamList(int SportCode, SportsTeamListListener listener)
	{
		mListener = listener;
		mSportCode = SportCode;
		assignFeedID();
	}

	/**
	 * The API uses separate feeds for each sport.  Set the
	 * feed depending on the sport we care about.
	 */
	private void assignFeedID()
	{
		// Codes not listed leave FeedID at its default "bs_mlb"; all eight soccer codes share one
		// feed, so the league is told apart by the URL instead.
		switch(mSportCode)
		{
			case 6:
				FeedID = "bs_mlb";
				break;
				
			case 12:
				FeedID = "bs_nfl";
				break;
				
			case 8:
				FeedID = "bs_nba";
				break;
				
			case 10:
				FeedID = "bs_ncaab";
				break;
				
			case 9:
				FeedID = "bs_ncaaf";
				break;
				
			case 11:
				FeedID = "bs_ncaaw";
				break;
				
			case 13:
				FeedID = "bs_nhl";
				break;
				
			// soccer leagues
			case 1:
			case 2:
			case 4:
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
				FeedID = "bs_soccer";
				break;
		}
	}

	@Override
	public String getDesc() {
		return getCommand();
	}
	
	@Override
	public String getCommand() {
		// For sport code 8 this yields "SPO_bs_nba".
		return String.format("%s_%s", ProductID, FeedID);
	}
	
	@Override
	public int getCallId() {
		return 415;
	}

	@Override
	public Object getResponseContent() {
		return null;
	}

	@Override
	public void ConstructURL(int CallId, StringBuilder url) {
		
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		url.append("team_list");
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 2, url);
		// Soccer requests name the league as the second parameter because one feed covers several
		// leagues; other sports send the fixed word "team".
		if(SportsConstants.isSoccerSport(mSportCode))
		{
			url.append(SportsConstants.soccerLeagueIDFromSport(mSportCode));
		}
		else
		{
			url.append("team");
		}
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 3, url);
		url.append("null");
	}

	@Override
	public boolean ProcessResponse(MppServerBase psBase) throws EOFException {
	
		Diagnostics.d(TAG, "ProcessResponse");

		boolean success = false;
		ProxyServerBase ps = (ProxyServerBase) psBase;
		ps.setDelimiter(Delimiter);
		String token = null;
		
		// First, check for a problem response
		token = ps.NextToken();
		if(token.indexOf("error") >= 0) 
		{
			// Read and handle the full error
			ps.HandleError(token);
		}
		else if(token.indexOf("start") >= 0) 
		{
			int nTeams = 0;

			// skip ahead to the team count
			for(;;)
			{
				token = ps.NextToken();
				// Tokens before the one starting with "teams-" are ignored; the count is the text
				// after its first dash, so "teams-30" gives 30, while an empty token ends the scan
				// with the count left at zero.
				if(token.indexOf("teams-") == 0)
				{
					int start = token.indexOf("-");
					token = token.substring(start + 1);
					nTeams = Utils.ParseInteger(token);
					break;
				}
				else if(token.length() == 0)
					break;
			}
			
			// With a zero count no list is built, the listener is not called and the method
			// returns false.
			if(nTeams > 0)
			{
				TeamList teamlist = new TeamList(mSportCode);
				for(int i=0; i<nTeams; i++)
				{
					// One token ahead of each team is consumed before TeamAbstract reads that
					// team's fields from the same parser.
					token = ps.NextToken();
					TeamAbstract theTeam = new TeamAbstract(ps);
					teamlist.addTeam(theTeam);
				}
				
				if(mListener != null)
				{
					mListener.onTeamListAvailable(mSportCode, teamlist);
				}
				
				success = true;
			}
		}
	
		return success;
	}
}
