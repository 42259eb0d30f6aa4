package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class used to retrieve weather data
 * 
 */
public class SupercallWeather implements ISupportSupercall {
	/**
	 * Private constants */
	private static final String TAG = "express:SupercallWeather";
	private static final String ENGLISH = "en";
	/**
	 * replaceAll takes a regex, and '+' is a quantifier there, so it must be escaped.
	 */
	private static final String ID_DELIM = "\\+";
	private static final String UTF8 = "UTF8"; 
	private static final String RESPONSE_ENCODING = "ISO8859_1";
	private static final String end_delim = "</WEA_w_wf>";
	
	/**
	 * Protected member variables */
	protected String ProductID = "WEA";
	protected String FeedID = "w_wf";
	protected String Delimiter = "~";
	protected String Location = ""; 
	protected LocationUpdatedListener Listener = null;

	/**
	 * Constructor to build the proxy request
	 * @param loc - the location id
	 * @param listener - listener to receive the response
	 */
	public SupercallWeather(String loc, LocationUpdatedListener listener)
	{
		Location = loc;
		Listener = listener;
	}

	/**
	 * Return the location id for this weather request
	 * @return the location id
	 */
	public String getLocationId()
	{
		return Location;
	}
	
	/**
	 * Add the locationId into the url, with its '+' separators
	 * replaced by commas.
	 * 
	 * @param url The URLBuilder that will be used in the request  
	 */
	protected void ConstructP1(StringBuilder url)
	{
		try {
			String s = Location;
			// "a+b" becomes "a,b", then URL-encodes to "a%2Cb".
			s = s.replaceAll(ID_DELIM, ",");
			url.append(URLEncoder.encode(s, UTF8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Helper adds the "exacton" option to the query
	 * 
	 * @param url - The URLBuilder that will be used in the request
	 */
	protected void ConstructP2(StringBuilder url)
	{
		// A fixed option, with no per-request value.
		url.append("exacton");
	}	
	
	@Override
	public void ConstructURL(int CallId, StringBuilder url) {
		
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		ConstructP1(url);
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 2, url);
		ConstructP2(url);
	}

	@Override
	public boolean ProcessResponse(MppServerBase psBase) throws EOFException {
	
		Diagnostics.d(TAG, "ProcessResponse, " + Location);

		boolean success = false;
		ProxyServerBase ps = (ProxyServerBase) psBase;
		ps.setDelimiter(Delimiter);
		String token = null;
		
		token = ps.NextToken();
		if(token.indexOf("error") >= 0) 
		{
			ps.HandleError(token);
		}
		else if(token.indexOf("start") >= 0) 
		{
			// get the raw content
			int src_index = ps.getReadPos();
			String rawContent = null;
			try {
				// ISO-8859-1 maps each byte to one char, so this decode never rejects the bytes.
				rawContent = new String(ps.data, src_index, ps.data.length - src_index, RESPONSE_ENCODING);
				if(!Configuration.getLanguage().equals(ENGLISH))
				{
					byte[] utf8 = rawContent.getBytes(UTF8);
					rawContent = new String(utf8,0,utf8.length,UTF8);
				}
				// search for end delimiter and trim extra content;
				int nEndIndex = rawContent.indexOf(end_delim);
				// A response without end_delim ended early.
				if (nEndIndex < 0) {
					throw new EOFException("Expecting: " + end_delim);
				}
				rawContent = rawContent.substring(0, nEndIndex);
			} catch (UnsupportedEncodingException e) {
				Diagnostics.e(TAG, e);
				// An unsupported encoding returns false, and the listener is not called.
				return false;
			}
			
			if(Listener != null)
			{
				// The listener receives Location as passed in, with '+' separators, not the comma
				// form sent in the URL.
				Listener.onLocationUpdated(Location, rawContent);
			}
			success = true;
		}
	
		return success;
	}

	@Override
	public int getCallId() {
		return 404;
	}

	@Override
	public String getCommand() {
		return String.format("%s_%s", ProductID, FeedID);
	}

	@Override
	public String getDesc() {
		return getCommand();
	}

	@Override
	public Object getResponseContent() {
		return null;
	}
}
