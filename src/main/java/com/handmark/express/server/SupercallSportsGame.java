package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.sports.SportsGameListener;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.util.Calendar;
import java.util.Date;

/**
 * Class used to retrieve sports game data
 * 
 */
public class SupercallSportsGame implements ISupportSupercall {
	/**
	 * Private constants */
	private static final String TAG = "express:SupercallSportsGame";
	private static final String GAME_INFO = "game_info";
	
	/**
	 * Protected member variables */
	protected String ProductID = "SPO";
	protected String FeedID = "bs_mlb";
	protected String Delimiter = "~";
	protected int mSportCode = 0;
	protected String mEventId = "";
	protected String mAwayTeamId = "";
	protected String mHomeTeamId = "";
	protected Date mDate = null;
	protected SportsGameListener mListener = null;

	/**
	 * Constructor to build the request by TeamId
	 * @param SportCode - identifies the sport to retrieve data for
	 * @param AwayTeamID - identifier of the away team
	 * @param HomeTeamID - identifier of the home team
	 * @param Dt - date
	 * @param listener - listener to receive the response
	 */
	public SupercallSportsGame(int SportCode, String AwayTeamID, String HomeTeamID, Date Dt, SportsGameListener listener)
	{
		mListener = listener;
		mSportCode = SportCode;
		mAwayTeamId = AwayTeamID;
		mHomeTeamId = HomeTeamID;
		mDate = Dt;
		// Runs after mSportCode is set, because the feed depends on it.
		assignFeedID();
	}

	/**
	 * Constructor to build the request by EventId
	 * @param SportCode - identifies the sport to retrieve data for
	 * @param EventId - identifier of the game to get details for
	 * @param Dt - date
	 * @param listener - listener to receive the response
	 */	
	public SupercallSportsGame(int SportCode, String EventId, Date Dt, SportsGameListener listener)
	{
		mListener = listener;
		mSportCode = SportCode;
		mEventId = EventId;
		mDate = Dt;
		assignFeedID();
	}
	
	/**
	 * Helper to set the appropriate FeedID depending on the sport
	 */
	private void assignFeedID()
	{
		// Codes not listed, such as 3 or 7, keep the default "bs_mlb" feed.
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
	
	/**
	 * Helper addes the game info command part to the URLBuilder
	 * @param url - The URLBuilder that will be used in the request
	 */
	protected void ConstructP1(StringBuilder url)
	{
		url.append(GAME_INFO);
	}

	/**
	 * Helper addes the event id, or else the date string, to the URLBuilder
	 * @param url - The URLBuilder that will be used in the request
	 */
	protected void ConstructP2(StringBuilder url)
	{
		// A non-empty event id takes priority, and the date is then ignored. The team constructor
		// leaves mEventId empty, so its requests send the date.
		if(mEventId.length() > 0)
		{
			url.append(mEventId);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			// Month and day only, with no year: month index 6, day 4 gives "07-04".
			url.append(String.format("%02d-%02d", (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE)));
		}
	}

	/**
	 * Helper to ad the team ids into the url. These will be
	 * null if EventId is used.
	 * @param url - The URLBuilder that will be used in the request
	 */
	protected void ConstructP3(StringBuilder url)
	{
		// This test must agree with ConstructP2. Event requests send the literal "null" for teams,
		// and team requests send "away-home".
		if(!mEventId.equals(""))
		{
			url.append("null");
		}
		else
		{
			url.append(mAwayTeamId);
			url.append("-");
			url.append(mHomeTeamId);
		}
	}

	@Override
	public String getDesc() {
		return getCommand();
	}
	
	@Override
	public String getCommand() {
		return String.format("%s_%s", ProductID, FeedID);
	}
	
	@Override
	public int getCallId() {
		return 413;
	}

	@Override
	public Object getResponseContent() {
		return null;
	}

	@Override
	public void ConstructURL(int CallId, StringBuilder url) {
		
		// Parameters are written in order 1 to 3. Each element header is directly followed by its
		// value.
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		ConstructP1(url);
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 2, url);
		ConstructP2(url);
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 3, url);
		ConstructP3(url);			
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
		// The error path leaves success false, and the listener is not called.
		if(token.indexOf("error") >= 0) 
		{
			// Read and handle the full error
			ps.HandleError(token);
		}
		else if(token.indexOf("start") >= 0) 
		{
			// Everything after the start token goes to the listener unparsed. The bytes are
			// decoded with the platform default charset.
			int src_index = ps.getReadPos();
			String rawContent = new String(ps.data, src_index, ps.data.length - src_index);
			
			if(mListener != null)
			{
				mListener.onDetailsAvailable(mSportCode, rawContent);
			}
			// Only a "start" response returns true. Any other first token returns false with no
			// callback.
			success = true;
		}
	
		return success;
	}
}
