/*
 * Fetches one combined scoreboard across a fixed set of leagues and passes the raw reply text to a
 * listener. ConstructURL writes three parameters in order, and ProcessResponse checks the first
 * token for an error or start marker before handing over the rest of the buffer.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.sports.SportsScoresUpdateListener;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;

/**
 * Class used to retrieve scoreboard data
 * 
 */
public class SupercallSportsScoreboard implements ISupportSupercall {
	/**
	 * Private constants */
	private static final String TAG = "express:SupercallSportsScoreboard";
	private static final String SCORES = "scores";
	/**
	 * Closing tag that marks the end of useful content; anything after it in the buffer is
	 * dropped.
	 */
	private static final String end_delim = "</SPO_bs_scoreboard>";
	
	/**
	 * Protected member variables */
	protected String ProductID = "SPO";
	protected String FeedID = "bs_scoreboard";
	protected String Delimiter = "~";
	protected SportsScoresUpdateListener mListener = null;

	/**
	 * Constructor to build the proxy request
	 * @param listener - listener to receive the response
	 */
	public SupercallSportsScoreboard(SportsScoresUpdateListener listener)
	{
		mListener = listener;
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
		return 414;
	}

	@Override
	public Object getResponseContent() {
		return null;
	}

	@Override
	public void ConstructURL(int CallId, StringBuilder url) {
		
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		url.append(SCORES);
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 2, url);
		// Comma-separated league codes; "%20" is already a percent-escaped space, so the college
		// entries arrive as "TOP 25".
		url.append("nba,nfl,nhl,mlb,ncaaf:TOP%2025,ncaab:TOP%2025,ncaaw:TOP%2025,bund,epl,scot,liga,fran,seri,uefa,chlg");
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
			int src_index = ps.getReadPos();
			// Takes every byte after the start token as one string, decoded with the platform
			// default charset, rather than tokenizing it.
			String rawContent = new String(ps.data, src_index, ps.data.length - src_index);
			
			int nEndIndex = rawContent.indexOf(end_delim);
			// If the closing tag is absent, indexOf yields -1 and substring throws
			// StringIndexOutOfBoundsException.
			rawContent = rawContent.substring(0, nEndIndex);
			if(mListener != null)
			{
				mListener.onScoresUpdated(rawContent);
			}
			// success stays false when the first token holds neither marker or when the error
			// branch ran.
			success = true;
		}
	
		return success;
	}
}
