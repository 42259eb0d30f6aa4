/*
 * Requests the daily astrology feed for one date and parses the tokenized reply into a
 * DailyHoroscope that is handed to the listener. The supercall machinery calls getCommand and
 * ConstructURL to build the request, then ProcessResponse with the server reply. Parsing depends
 * on reading tokens in a fixed order, because each NextToken call consumes one field. The date and
 * context given to the constructor drive both the URL and the localized date label.
 */
package com.handmark.express.server;

import android.content.Context;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeItem;
import com.handmark.express.data.HoroscopeUpdateListener;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.util.Calendar;
import java.util.Date;

/**
 * Class used to retrieve horoscope data
 * 
 */

public class SupercallHoroscope implements ISupportSupercall {

	/**
	 * Private constants */
	private static final String TAG = "express:SupercallHoroscope";
	
	/**
	 * Package-scope constants */
	final static String sAstrology = "Astrology";
	
	/**
	 * Protected member variables */
	protected String ProductID = "ASTR";
	protected String FeedID = "astrology";
	protected Context mContext = null;
	protected Date mDate = null;
	protected HoroscopeUpdateListener mListener = null;

	/**
	 * Constructor for SupercallHoroscope */
	public SupercallHoroscope(Context context, Date dt, HoroscopeUpdateListener listener) {
		super();
		mListener = listener;
		mContext = context;
		mDate = dt;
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
	public Object getResponseContent() {
		return null;
	}
	
	@Override
	public int getCallId() {
		return 401;
	}

	@Override
	public void ConstructURL(int CallId, StringBuilder url) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		// Date.getMonth is zero-based, so one is added for the URL; a month index of 2 yields 3.
		int month = mDate.getMonth() + 1;
		
		// command
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		// Writes year-month-day with month and day zero-padded to two digits, so month 3 and day 5
		// end the string with "-03-05".
		url.append(String.format("%d-%02d-%02d", cal.get(Calendar.YEAR), month, cal.get(Calendar.DATE)));
	}

	@Override
	public boolean ProcessResponse(MppServerBase psBase) throws EOFException {
	
		Diagnostics.d(TAG, "ProcessResponse");

		boolean success = false;
		ProxyServerBase ps = (ProxyServerBase) psBase;
		// The reply uses a three-character delimiter, set before the first read so every token
		// below splits on it.
		ps.setDelimiter("!@~");
		String token = null;
		
		// First, check for a problem response
		token = ps.NextToken();
		if(token.indexOf("error") >= 0) 
		{
			// Read and handle the full error
			ps.HandleError(token);
			return false;
		}
		else if(token.indexOf("start") >= 0) 
		{
			token = ps.NextToken();
			// The section header must name the astrology feed; any other name ends parsing with
			// false and no listener call.
			if(!token.equals(sAstrology))
				return false;
			
			DailyHoroscope theHoroscope = new DailyHoroscope();
			// This token is read only to move past it before the timestamp.
			token = ps.NextToken();
			
			theHoroscope.Timestamp = ps.NextToken();
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(mDate);
			
			// Maps the zero-based month index to a localized month name, so the label becomes that
			// name followed by the day of month, such as the March string plus " 5".
			switch(mDate.getMonth())
			{
				case 0:
					token = mContext.getString(R.string.january);
					break;
				case 1:
					token = mContext.getString(R.string.february);
					break;
				case 2:
					token = mContext.getString(R.string.march);
					break;
				case 3:
					token = mContext.getString(R.string.april);
					break;
				case 4:
					token = mContext.getString(R.string.may);
					break;
				case 5:
					token = mContext.getString(R.string.june);
					break;
				case 6:
					token = mContext.getString(R.string.july);
					break;
				case 7:
					token = mContext.getString(R.string.august);
					break;
				case 8:
					token = mContext.getString(R.string.september);
					break;
				case 9:
					token = mContext.getString(R.string.october);
					break;
				case 10:
					token = mContext.getString(R.string.november);
					break;
				case 11:
					token = mContext.getString(R.string.december);
					break;
			}
			theHoroscope.FormattedDate = String.format("%s %d", token, cal.get(Calendar.DATE));
			
			token = ps.NextToken();
			// Integer.parseInt throws NumberFormatException if the count token is not a plain
			// integer; each celebrity then takes two tokens, passed trimmed to addCeleb in order.
			int nCelebrities = Integer.parseInt(token);

			for(int n=0; n<nCelebrities; n++)
			{
				token = ps.NextToken();
				String scratch = ps.NextToken(); 
				theHoroscope.addCeleb(token.trim(), scratch.trim());

			}
			
			// One token is skipped, then the birthday message and lucky-numbers line follow; the
			// literal prefix "Your numbers are" is removed so only the rest of that line is kept.
			token = ps.NextToken();
			theHoroscope.BirthdayMessage = ps.NextToken().trim();
			theHoroscope.LuckyNumbers = ps.NextToken().replace("Your numbers are", "").trim();
			HoroscopeItem hi;
			

			
			// Exactly twelve entries are read, and each HoroscopeItem constructor pulls its own
			// fields from the same stream, so the reply must hold twelve or later reads shift.
			for(int i=0; i<12; i++)
			{
				hi = new HoroscopeItem(ps);
				theHoroscope.addMonth(hi);
			}
		
	        if(mListener != null)
	        {
	            mListener.onHoroscopeUpdated(theHoroscope);
	        }		
			
		}
	
		// Reached after a start reply and also when the first token contains neither "error" nor
		// "start"; only the error branch and a wrong section name return false.
		success = true;
		
		return success;
	}

}
