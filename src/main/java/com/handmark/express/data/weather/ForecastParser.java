/*
 * Parses a "~"-delimited UTF-8 weather payload for one location into a LocationItem and hands it
 * to a ParsedContentListener. On each call, parse creates a fresh token stream and LocationItem
 * under csLock. UnpackWeatherForecast then reads the location header and dispatches to the section
 * readers, which all consume the shared stream tp in strict order. Day and segment names are
 * turned into the numeric string codes below. Any EOFException ends the parse: it is printed, and
 * the listener is not called.
 */
package com.handmark.express.data.weather;

import com.handmark.express.common.TokenParser;
import com.handmark.mpp.data.ContentParser;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class ForecastParser implements ContentParser {

	/**
	 * Codes returned by ParseDayOfWeek, from "0" for Sunday to "6" for Saturday.
	 */
	public static final String SUNDAY = "0";
	public static final String MONDAY = "1";
	public static final String TUESDAY = "2";
	public static final String WEDNESDAY = "3";
	public static final String THURSDAY = "4";
	public static final String FRIDAY = "5";
	public static final String SATURDAY = "6";
	
	/**
	 * Codes returned by ParseDaySegment; both the night and overnight names map to NIGHT_SEGMENT.
	 */
	public static final String MORNING_SEGMENT = "0";
	public static final String AFTERNOON_SEGMENT = "1";
	public static final String EVENING_SEGMENT = "2";
	public static final String NIGHT_SEGMENT = "3";
			
	private static final String TAG = "express:ForecastParser";
	private static final String UTF8 = "UTF8";
	private static final String Delimiter = "~";
	/**
	 * parse replaces tp and location on every call while holding csLock, which keeps concurrent
	 * parse calls on one instance from interleaving their tokens.
	 */
	private TokenParser tp = null;
    private Object csLock = new Object();
    private LocationItem location = null;
	/**
	 * Stamped into each new LocationItem and used in diagnostics, so it must be set before parse.
	 */
	private String itemId = "";
	/**
	 * When true, a "*" current temperature aborts the parse; when false, it is only logged.
	 */
	private boolean throwBadDataException = true;

	

	public ForecastParser(boolean bThrowsEOF) {
		throwBadDataException = bThrowsEOF;
	}

	public void setItemId(String id) {
		itemId = id;
	}
	
	/**
	 * content must be non-null because its length is read first; an empty array only logs a
	 * warning, and the listener is not called.
	 */
	public void parse(byte[] content, ParsedContentListener listener) {

        if (content.length == 0) {
        	Diagnostics.w(TAG, "nothing to parse");
        }
        else {
        	synchronized (csLock) {

        		tp = new TokenParser(content, UTF8);
        		tp.SetDelimiter(Delimiter);
        		
        		location = new LocationItem(itemId);		
        		
        		try {
        			
        			// Parse all the forecast objects.
        			UnpackWeatherForecast();
        			
        			if (listener != null) {
        				// Reached only when every section unpacked without EOFException, so the
        				// listener never receives a partly filled location.
        				listener.onContentParsed(location);
        			}
        			
        		} catch (EOFException e) {
        			// Mismatch and bad-data aborts also arrive here as EOFException, so they are
        			// printed rather than passed to the caller.
        			e.printStackTrace();
        		}

        	}
        }
	}
	
	
	
	protected void UnpackWeatherForecast() throws EOFException 
	{
		String sline;
		
		sline = tp.NextToken();
		// A first token starting with "mismatches-" ends the parse through EOFException before any
		// location field is set.
		if (sline.startsWith("mismatches-"))
			throw new EOFException("Mismatches response, not handled");
		location.City = sline;
		location.State = tp.NextToken();
		location.PostalCode = tp.NextToken();
		location.Country = tp.NextToken();
		// State is kept only for US and CA; for example, country "GB" clears it to "".
		if ((false == location.Country.equals("US")) && (false == location.Country.equals("CA")))
			location.State = "";
		
		sline = tp.NextToken();
		// Each optional section is announced by a marker or its "no-" form, checked in a fixed
		// order. A matched marker reads the next token for the following check, while an unmatched
		// token falls through unchanged, so a missing marker just skips that section; if "w_ww"
		// follows the country, the two earlier checks fail and the alerts are read.
		if (sline.equals("w_cf") || sline.equals("no-w_cf"))
		{
			if (sline.equals("w_cf"))
				UnpackSevenDayForecast();
			
			sline = tp.NextToken();
		}
		
		if (sline.equals("w_df") || sline.equals("no-w_df"))
		{
			if (sline.equals("w_df"))
				UnpackTwoDayDetailed();
			
			sline = tp.NextToken();
		}
		
		if (sline.equals("w_ww") || sline.equals("no-w_ww"))
		{
			if (sline.equals("w_ww"))
				UnpackWeatherAlerts();
			
			sline = tp.NextToken();
		}
		
		if (sline.equals("w_dm") || sline.equals("no-w_dm"))
		{
			if (sline.equals("w_dm"))
				UnpackMarineForecast();

			sline = tp.NextToken();
		}
		
		if (sline.equals("w_ria") || sline.equals("no-w_ria"))
		{
			// Starts as false and becomes true only for "w_ria" followed by "image-available"; no
			// token is read after this section.
			location.RadarImageAvailable = false;
			if (sline.equals("w_ria"))
			{
				sline = tp.NextToken();
				if (sline.equals("image-available"))
					location.RadarImageAvailable = true;
			}

		}
	}
	
	protected void UnpackWeatherAlerts() throws EOFException
	{
		String sline;
		int ii;
		// This token is consumed whether or not it is "watch", so the warning check always reads a
		// fresh token.
		sline = tp.NextToken();
		if (sline.equals("watch"))
		{
			sline = tp.NextToken();
			int nbr = Utils.ParseInteger(sline);
			for (ii=0; ii<nbr; ++ii)
			{
				LocationAlert alert = new LocationAlert();
				// Each alert is six tokens; the first is read into sline and discarded.
				sline=tp.NextToken();
				alert.Title = tp.NextToken();
				alert.IssuingOffice = tp.NextToken();
				alert.IssueTime = tp.NextToken();
				alert.ExpirationTime = tp.NextToken();
				// Every "..." in the description becomes a blank line.
				alert.Description = tp.NextToken().replace("...","\n\n");
				location.addWatch(alert);
			}
		}
		
		sline = tp.NextToken();
		if (sline.equals("warning"))
		{
			sline = tp.NextToken();
			int nbr = Utils.ParseInteger(sline);
			for (ii=0; ii<nbr; ++ii)
			{
				LocationAlert alert = new LocationAlert();
				sline=tp.NextToken();
				alert.Title = tp.NextToken();
				alert.IssuingOffice = tp.NextToken();
				alert.IssueTime = tp.NextToken();
				alert.ExpirationTime = tp.NextToken();
				alert.Description = tp.NextToken().replace("...","\n\n");
				location.addWarning(alert);
			}
		}
	}

	protected void UnpackMarineForecast() throws EOFException
	{
		// Three header tokens are skipped, then exactly eight records of 19 tokens each: one
		// skipped plus 18 fields.
		tp.NextToken();
		tp.NextToken();
		tp.NextToken();
		for (int ii=0; ii<8; ++ii)
		{
			MarineItem item = new MarineItem();
			tp.NextToken(); // skip leading token
			item.DaySegment = tp.NextToken();
			item.DayOfWeek = tp.NextToken();
			item.WindDescription = tp.NextToken();
			item.SeaState = tp.NextToken();
			item.WaveDescription = tp.NextToken();
			item.SurfDescription = tp.NextToken();
			item.WindSpeed = tp.NextToken();
			item.WindDirection = tp.NextToken();
			item.WaveHeight = tp.NextToken();
			item.MeanWaveDirection = tp.NextToken();
			item.MeanWavePeriod = tp.NextToken();
			item.WindWaveDirection = tp.NextToken();
			item.WindWavePeriod = tp.NextToken();
			item.PeakWaveDirection = tp.NextToken();
			item.PeakWavePeriod = tp.NextToken();
			item.SeaSurfaceTemp = tp.NextToken();
			item.WaveImage = tp.NextToken();
			item.WindImage = tp.NextToken();
			
			// Converted after reading because the fields arrive as names; unrecognized names are
			// stored unchanged.
			item.DayOfWeek = ParseDayOfWeek(item.DayOfWeek);
			item.DaySegment = ParseDaySegment(item.DaySegment);
			location.addMarine(item);
		}
	}

	
	protected void UnpackSevenDayForecast() throws EOFException
	{
		int ii;
		String sline;

		// The first two tokens are skipped; the third is the local time of the update.
		tp.NextToken();
		tp.NextToken();
		location.LocalTimeAtUpdate = tp.NextToken();

		// current conditions
		sline = tp.NextToken();
		int cc = Utils.ParseInteger(sline);
		// Counts down from the parsed count, so a count of zero or below reads no
		// current-conditions records; each record is 13 tokens.
		for (ii=cc; ii>0; --ii)
		{
			CurrentItem item = new CurrentItem();
			tp.NextToken();
			item.Name = tp.NextToken();
			item.Description = tp.NextToken();
			item.Temperature = tp.NextToken();
			// With throwBadDataException false, the "*" is kept as the temperature and parsing
			// continues.
			if (item.Temperature.equals("*"))
			{
				Diagnostics.w(TAG, "bad Temperature data for " + itemId);
				if (throwBadDataException)
					throw new EOFException("Bad data returned for " + itemId);
			}
			item.Humidity = tp.NextToken();
			// "*" marks a missing value and is cleared to "" here and in the other such checks.
			if (item.Humidity.equals("*"))
				item.Humidity = "";
			item.ComfortLevel = tp.NextToken();
			
			item.WindSpeed = tp.NextToken();
			item.WindDirection = tp.NextToken();
			
			item.BarometricPressure = tp.NextToken();
			item.BarometricTendency = tp.NextToken();
			item.DewPoint = tp.NextToken();
			if (item.DewPoint.equals("*"))
				item.DewPoint = "";
			item.Visibility = tp.NextToken();
			item.Image = Utils.ParseInteger(tp.NextToken());
			
			location.addCurrent(item);
		}
		
		// day of week summaries
		for (ii=0; ii<7; ++ii)
		{
			// Exactly seven day summaries of 17 tokens each are read; unlike the current
			// conditions, this count is fixed rather than read from the stream.
			DayOfWeekItem item = new DayOfWeekItem();
			tp.NextToken();
			
			item.Date = tp.NextToken();
			item.DayOfWeek = tp.NextToken();
			item.Description = tp.NextToken();
			
			item.HighTemp = tp.NextToken();
			item.LowTemp = tp.NextToken();
			item.Humidity = tp.NextToken();
			if (item.Humidity.equals("*"))
				item.Humidity = "";
			item.Comfort = tp.NextToken();
			
			item.WindSpeed = tp.NextToken();
			item.WindDirection = tp.NextToken();
			item.DewPoint = tp.NextToken();
			if (item.DewPoint.equals("*"))
				item.DewPoint = "";
			item.UV_Index = tp.NextToken();
			item.UV_Description = tp.NextToken();
			if (item.UV_Description.equals("*"))
				item.UV_Description = "";
			item.Rainfall = tp.NextToken();
			if (item.Rainfall.equals("*"))
				item.Rainfall = "";
			item.Snowfall = tp.NextToken();
			if (item.Snowfall.equals("*"))
				item.Snowfall = "";
			item.Precip_Probability = tp.NextToken();
			if (item.Precip_Probability.equals("*"))
				item.Precip_Probability = "";
			item.Image = Utils.ParseInteger(tp.NextToken());
			
			item.DayOfWeek = ParseDayOfWeek(item.DayOfWeek);
			
			location.addDow(item);
		}	
	}

	protected void UnpackTwoDayDetailed() throws EOFException
	{
		int ii;

		// Three header tokens are skipped before exactly eight detail records of 15 tokens each.
		tp.NextToken();
		tp.NextToken();
		tp.NextToken();
		for (ii=0; ii<8; ++ii)
		{
			DetailItem item = new DetailItem();
			tp.NextToken();
			item.DaySegment = tp.NextToken();
			item.DayOfWeek = tp.NextToken();
			item.Description = tp.NextToken();
			
			item.HighTemp = tp.NextToken();
			item.Humidity = tp.NextToken();
			if (item.Humidity.equals("*"))
				item.Humidity = "";
			item.Comfort = tp.NextToken();
			
			item.WindSpeed = tp.NextToken();
			item.WindDirection = tp.NextToken();
			item.DewPoint = tp.NextToken();
			if (item.DewPoint.equals("*"))
				item.DewPoint = "";
			item.Visibility = tp.NextToken();
			item.Rainfall = tp.NextToken();
			if (item.Rainfall.equals("*"))
				item.Rainfall = "";
			item.Snowfall = tp.NextToken();
			if (item.Snowfall.equals("*"))
				item.Snowfall = "";
			item.Precip_Probability = tp.NextToken();
			if (item.Precip_Probability.equals("*"))
				item.Precip_Probability = "";
			item.Image = Utils.ParseInteger(tp.NextToken());
			
			item.DayOfWeek = ParseDayOfWeek(item.DayOfWeek);
			item.DaySegment = ParseDaySegment(item.DaySegment);
			
			location.addDetail(item);
		}
	}

    protected String ParseDaySegment(String inValue)
    {
    	String res = inValue;
    	// Matching is exact and case-sensitive, and any other value is returned unchanged. "Por la
    	// noche" is tested first in the evening branch, so it yields "2", while "Night" and
    	// "Overnight" both yield "3".
    	if (inValue.equals("Morning") || inValue.equals("Por la mañana"))
    		res = MORNING_SEGMENT;
    	else if (inValue.equals("Afternoon") || inValue.equals("Por la tarde"))
    		res = AFTERNOON_SEGMENT;
    	else if (inValue.equals("Evening") || inValue.equals("Por la noche"))
    		res = EVENING_SEGMENT;
    	else if (inValue.equals("Night") || inValue.equals("Por la noche"))
    		res = NIGHT_SEGMENT;
    	else if (inValue.equals("Overnight") || inValue.equals("Por la noche"))
    		res = NIGHT_SEGMENT;

    	return res;
    }
    
    protected String ParseDayOfWeek(String inValue)
    {
    	String res = inValue;
    	// Matches English or Spanish day names exactly and case-sensitively; for example,
    	// "Miércoles" gives "3", and any other value is returned unchanged.
    	if (inValue.equals("Sunday") || inValue.equals("Domingo"))
    		res = SUNDAY;
    	else if (inValue.equals("Monday") || inValue.equals("Lunes"))
    		res = MONDAY;
    	else if (inValue.equals("Tuesday") || inValue.equals("Martes"))
    		res = TUESDAY;
    	else if (inValue.equals("Wednesday") || inValue.equals("Miércoles"))
    		res = WEDNESDAY;
    	else if (inValue.equals("Thursday") || inValue.equals("Jueves"))
    		res = THURSDAY;
    	else if (inValue.equals("Friday") || inValue.equals("Viernes"))
    		res = FRIDAY;
    	else if (inValue.equals("Saturday") || inValue.equals("Sábado"))
    		res = SATURDAY;
    	
    	return res;
    }
    
    
}
