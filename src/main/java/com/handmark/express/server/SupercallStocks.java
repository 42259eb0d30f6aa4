/*
 * Requests quotes for a symbol string and passes each parsed StockItem to a listener between begin
 * and end notifications. Symbols whose company name comes back empty or "N/A" are gathered into a
 * comma-separated list that goes to the end notification. Only an error reply returns false.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

/**
 * Class used to retrieve data for a collection of stocks
 * and/or indices.  
 * 
 */

public class SupercallStocks implements ISupportSupercall {
	/**
	 * Private constants */
	private static final String TAG = "express:SupercallHoroscope";
	private static final String NOT_AVAILABLE = "N/A";
	
	/**
	 * Protected member variables */
	protected String ProductID = "MON";
	protected String FeedID = "s_bl";
	protected String Delimiter = "~";
	protected String mSymbols = ""; 
	protected StockUpdateListener mListener = null;
	/**
	 * Held on the instance and only appended to here, so repeated responses on one object add to
	 * the same list.
	 */
	protected StringBuilder mInvalidSymbols = new StringBuilder();
	
	/**
	 * Constructor for Supercall Stocks */
	public SupercallStocks(String Symbols, StockUpdateListener listener) {
		super();
		mListener = listener;
		mSymbols = Symbols;
	}
	
	@Override
	public int getCallId() {
		return 402;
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
        
	@Override
	public void ConstructURL(int CallId, StringBuilder url) {
		
		SupercallProxyServer.SupercallURLElement(ProductID, CallId, 1, url);
		// The symbol string is appended as given, with no URL encoding.
		url.append(mSymbols);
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
			return false;
		}
		else if(token.indexOf("start") >= 0) 
		{
			token = ps.NextToken();
			int nSymbols = 0;
			// Without the "symbols-" prefix the count stays zero, so only the begin and end
			// notifications fire; substring(8) drops exactly the eight prefix characters, so
			// "symbols-3" gives 3.
			if(token.indexOf("symbols-") == 0)
			{
				token = token.substring(8);
				nSymbols = Utils.ParseInteger(token);
			}
			
	     	if(mListener != null)
	    	{
	    		mListener.onBeginItemsUpdate();
	    	}
	    	
			StockItem sItem;
			
			for(int n=0; n<nSymbols; n++)
			{
				sItem = new StockItem(ps);
				// Items with ids A, B and C named "Acme", "" and "N/A" leave "B,C" in the list;
				// invalid items are still passed to the listener below.
				if(!(sItem.CompanyName.length() > 0 && !sItem.CompanyName.equals(NOT_AVAILABLE)))
				{

					if(mInvalidSymbols.length() > 0)
					{
						mInvalidSymbols.append(",");
					}
					mInvalidSymbols.append(sItem.Id);					
				}

		     	if(mListener != null)
		    	{
		    		// call the listener
					mListener.onStockItemUpdated(sItem);
		    	}
			}
		
	     	if(mListener != null)
	    	{
	    		mListener.onEndItemsUpdate(mInvalidSymbols.toString());
	    	}
		}
	
		// Also reached when the first token holds neither "error" nor "start", in which case no
		// listener call is made.
		success = true;
		
		return success;
	}
}
