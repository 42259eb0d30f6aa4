/*
 * Sends analytics events to FlurryAgent, but only when the partner id from AppSettings is
 * non-empty. startSession reads the id and opens the session, and every other method checks the
 * stored id, so nothing is sent until startSession runs with a non-empty id. Each trackEvent
 * builds a parameter map of user, distribution, branding property and platform "android", plus
 * "tablet"="true" in tablet layout. The overloads then add a bookmark id, or a channel id and
 * data.
 */
package com.handmark.mpp.data;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class EventLog {
	
	/**
	 * Empty means tracking is off; only startSession changes it.
	 */
	private static String flurryId = "";
	
	private static final String user = "user";
	private static final String dist = "dist";
	private static final String brand = "brand";
	private static final String platform = "platform";
	private static final String android = "android";
	private static final String BRAND = "mpp-branding";
	private static final String tablet = "tablet";
	private static final String channelid = "channelid";
	private static final String data = "data";
	private static final String bookmarkid = "bookmarkid";
    
    public static void startSession(Context context) {
    	// The id is read again on each start, so a change in AppSettings takes effect at the next
    	// session.
    	flurryId = AppSettings.getInstance().flurry_partnerid();
    	if (0 < flurryId.length()) {
   			FlurryAgent.onStartSession(context, flurryId);    		
    	}
    }
    
    public static void endSession(Context context) {
    	// onEndSession is called only under the same non-empty check that gated onStartSession.
    	if (0 < flurryId.length()) {
    		FlurryAgent.onEndSession(context);
    	}
    }
    
    public static void trackEvent(String eventId) {
	   	 if (0 < flurryId.length()) {
	   	        HashMap<String, String> flurryParams = new HashMap<String, String>();
    	        flurryParams.put(user, AppSettings.getInstance().getUser());
    	        flurryParams.put(dist, AppSettings.getInstance().getDistribution());
    	        flurryParams.put(brand, Configuration.getProperty(BRAND));
    	        flurryParams.put(platform, android);
    	        // On non-tablet layouts the tablet key is left out rather than set to "false".
    	        if (Configuration.isTabletLayout())
    	        {
    	        	flurryParams.put(tablet, "true");
    	        }
    	        FlurryAgent.onEvent(eventId, flurryParams);		    		    	 		    		    	 
	   	 }
    }
    
    public static void trackEvent(String eventId, String bookmarkidv) {
	   	 if (0 < flurryId.length()) {
	   	        HashMap<String, String> flurryParams = new HashMap<String, String>();
    	        flurryParams.put(user, AppSettings.getInstance().getUser());
    	        flurryParams.put(dist, AppSettings.getInstance().getDistribution());
    	        flurryParams.put(brand, Configuration.getProperty(BRAND));
    	        flurryParams.put(platform, android);
    	        // The bookmark id is passed on unchanged as the "bookmarkid" parameter.
    	        flurryParams.put(bookmarkid, bookmarkidv);
    	        if (Configuration.isTabletLayout())
    	        {
    	        	flurryParams.put(tablet, "true");
    	        }
    	        FlurryAgent.onEvent(eventId, flurryParams);		    		    	 		    		    	 
	   	 }
    }
    
    public static void trackEvent(String eventId, String channelidv, String datav) {
	   	 if (0 < flurryId.length()) {
	   	        HashMap<String, String> flurryParams = new HashMap<String, String>();
    	        flurryParams.put(user, AppSettings.getInstance().getUser());
    	        flurryParams.put(dist, AppSettings.getInstance().getDistribution());
    	        flurryParams.put(brand, Configuration.getProperty(BRAND));
    	        flurryParams.put(platform, android);
    	        // The channel id and data are added under "channelid" and "data" next to the
    	        // common parameters.
    	        flurryParams.put(channelid, channelidv);
    	        flurryParams.put(data, datav);
    	        
    	        if (Configuration.isTabletLayout())
    	        {
    	        	flurryParams.put(tablet, "true");
    	        	    	        }
    	        
    	        FlurryAgent.onEvent(eventId, flurryParams);		    		    	 		    		    	 
	   	 }
    }   
}
