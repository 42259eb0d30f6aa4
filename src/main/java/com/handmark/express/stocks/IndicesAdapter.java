/*
 * Supplies the stock list for market indices by marking the base adapter as indices and tagging it
 * "market". On each preference reload, it rebuilds the items from the comma-separated
 * "stockIndices" configuration property.
 */
package com.handmark.express.stocks;

import android.app.Dialog;
import android.content.Context;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

public class IndicesAdapter extends StocksAdapter
{
    private static final String TAG = "express:IndicesAdapter";

    public void initialize(Context context, String position)
    {
        Diagnostics.i(TAG, "initialize");
        // Set before super.initialize so the flag is already in place while the base adapter sets
        // itself up.
        super.mIsIndices = true;
        super.initialize(context, position);
        setAdapterAttribute("market");
    }
    
    @Override
    public String getNoItemsString()
    {
        return Configuration.getApplicationContext().getResources().getString(R.string.noindices_added);
    }
    
    @Override
    protected void reloadPrefs()
    { 
    	String[] prefs = Configuration.getProperty("stockIndices").split(",");
    	// Clearing first makes each reload replace the list instead of appending a second copy of
    	// every entry.
    	super.mBookmarkItem.clear();
        
        for (String loadedPref : prefs)
        {
            Story pref = new Story();
            // Each configured entry serves as both the item id and its displayed title.
            pref.Id = loadedPref;
            pref.TitleHtml = loadedPref;
            pref.Bookmark = super.mBookmarkItem.Id;
            // The child inherits the parent bookmark's attributes and then gets "market" added on
            // top.
            pref.setAttribute(super.mBookmarkItem.getAttributes());
            pref.setCustomAttribute("market");
            pref.setAttribute(pref.getAttributes());
            Diagnostics.d(TAG, "loadedPref = " + pref);
            super.mBookmarkItem.AddItem(pref);
        }
        
}
    
	/**
	 * No dialog is offered for any id.
	 */
	public Dialog onCreateDialog(Context context, final int id) {
		return null;
	}
}
