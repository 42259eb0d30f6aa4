/*
 * Lays out the channels under bookmark G000 as rows of clickable tiles for a list view.
 * updateAvailableItems groups a leading SEARCH tile and each bookmark that has feeds and isn't
 * saved into LayoutContainer rows, three tiles wide on a tablet in landscape and two otherwise,
 * and those rows are the list items. getView binds each row's tiles to panes, and a tile click
 * passes the bookmark's Id to the navigator's selectChannel. doSearchWithQuery narrows the source
 * to children whose labels match and rebuilds the rows. The tablet and orientation flags are read
 * once, at construction.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;

public class GatewayChannelAdapter extends BaseItemsAdapter {

    private GatewayNavigator mNavigator = null;
    private Object mCurContextItem = null;
    /**
     * Search matches; while non-empty they replace G000's children as the source for
     * updateAvailableItems.
     */
    private ArrayList<Bookmark> mFilterItems = new ArrayList<Bookmark>();
    private boolean mIsLargeDevice = false;
    private boolean mIsPortrait = false;

    /**
     * One list row: the tiles shown side by side, at most two or three.
     */
    class LayoutContainer {
    	ArrayList<Object> mItems = new ArrayList<Object>();
    }
    	
    public GatewayChannelAdapter(Context ctx, GatewayNavigator navigator) {
        super(ctx, null, null, 0);        
        mIsLargeDevice = Configuration.isTabletLayout();        
        mIsPortrait = Configuration.isPortrait();
        // Runs before mNavigator is set; building rows does not use it, but getView and tile
        // clicks do.
        updateAvailableItems(false, false);
        mNavigator = navigator;
    }	
    
    @Override
    public boolean usesListItemDivider() {
        return false;
    }
    
    public void doSearchWithQuery(String filterBy) {
    	Diagnostics.d("mpp:BaseItemsAdapter", "doSearchWithQuery text=" + filterBy);
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById("G000");
    	ArrayList<Bookmark> bookmarks = bookmark.getChildBookmarks();
    	mFilterItems.clear();
    	// Matching is a case-insensitive substring test, so an empty query matches every child.
    	String s = filterBy.toLowerCase();
    	for (Bookmark bItem : bookmarks) {
    		if (bItem.Label.toLowerCase().contains(s)) {
    			mFilterItems.add(bItem);
    		}
    	}
    	
    	// With no match the rows are not rebuilt and the current grid stays; mFilterItems is left
    	// empty, so the next rebuild lists all children again.
    	if (mFilterItems.size() > 0) {
    		updateAvailableItems(false, false);
    		notifyDataSetChanged();
    	}
    	
    }
    
    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds) {
    	// SEARCH always takes the first slot of the first row.
    	LayoutContainer curLayout = new LayoutContainer();
    	mItems.clear();

    	Bookmark bookmark = new Bookmark("SEARCH", "Search", "");
		bookmark.parseColor("000");
    	curLayout.mItems.add(bookmark);

    	ArrayList<Bookmark> bookmarks;
    	if (mFilterItems.size() > 0) {
    		bookmarks = mFilterItems; 
    	} else {
    		bookmarks = GroupDataCache.getInstance().getBookmarkById("G000").getChildBookmarks();
    	}

        for (Bookmark bItem : bookmarks) {
        	// A row was just emitted, so a new one starts; the fill check below runs after each
        	// bookmark whether or not it was added.
        	if (curLayout == null) {
        		curLayout = new LayoutContainer();
        	}
        	if (bItem.feedsExist() && !bItem.isSaved()) {
	    		curLayout.mItems.add(bItem); 		
        	}
        	// Example with eligible channels A, B and C: a phone gets rows [SEARCH, A] and [B, C];
        	// a landscape tablet gets [SEARCH, A, B] and [C].
        	if (!mIsPortrait && mIsLargeDevice) {
        		if (curLayout.mItems.size() == 3) {
        			mItems.add(curLayout);
        			curLayout = null;
        		}
        	} else {
        		if (curLayout.mItems.size() == 2) {
        			mItems.add(curLayout);
        			curLayout = null;
        		}
        	}
        }

        // Add any leftovers
    	if (curLayout != null && curLayout.mItems.size() > 0) {
    		mItems.add(curLayout);    		
    	}
    }

    @Override
    public int getViewTypeCount() {
    	// Every row uses the same tile layout.
    	return 1;
    }
    
    @Override
    public Object getItem(int position) {
    	return (position == -1 && mCurContextItem != null ? mCurContextItem :  super.getItem(position));
    }     
        
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    View newView = null;

		Object row = getItem(position);

        if (row instanceof LayoutContainer) {
        	LayoutContainer layoutContainer = (LayoutContainer)row;
        	// Reuse only a recycled view whose root id matches; otherwise inflate the row layout.
        	if (convertView != null && convertView.getId() == R.id.channel_layout) {
                newView = convertView;
            } else {
            	newView = mLayoutInflater.inflate(R.layout.gateway_channel_layout, null);
            }
		    // Always walks three panes; a pane the layout lacks comes back null and is skipped by
		    // the check below.
		    for (int index = 0; index < 3; index++) {
		    	RelativeLayout pane = null;
		    	if (index == 0) pane = (RelativeLayout)newView.findViewById(R.id.pane1);
		    	else if (index == 1) pane = (RelativeLayout)newView.findViewById(R.id.pane2);
		    	else if (index == 2) pane = (RelativeLayout)newView.findViewById(R.id.pane3);
		    	if (pane != null) {
				    int pl = pane.getPaddingLeft();
				    int pr = pane.getPaddingRight();
				    int pt = Utils.getPixels(mContext, 1);
				    int pb = Utils.getPixels(mContext, 1);
				    int dip4 = Utils.getPixels(mContext, 4);
					// Outer edges get 4 dp: pane1 on the left, pane3 on the right, and pane2 on
					// the right only in portrait, where rows hold two tiles.
					if (index == 0) pl = dip4;
					else if (index == 1) {
						if (mIsPortrait) {
							pr = dip4;
						}
					}
					else if (index == 2) pr = dip4;
		    		pane.setPadding(pl, pt, pr, pb);
		    		pane.setVisibility(View.VISIBLE);
		            TextView tv = (TextView)pane.findViewById(R.id.channel_name);
		            Typeface typeface = GatewayNavigator.getFont();
		            if (typeface != null) {
			        	tv.setTypeface(typeface);
			        }
		            ImageView iv = (ImageView)pane.findViewById(R.id.channel_background);
		            // Panes past the row's tile count are blanked, with label and number hidden, a
		            // white background and no listener, so a reused view shows no stale tile.
		            if (index < layoutContainer.mItems.size()) {
		            	Object item = layoutContainer.mItems.get(index);
		            	if (item instanceof Bookmark) {
			            	Bookmark bItem = (Bookmark)item;
				            tv.setVisibility(View.VISIBLE);
				            tv.setText(bItem.Label);
				            iv.setBackgroundColor(bItem.getColor());
					        String number = mNavigator.getChannelNumber(bItem.Id);
					        tv = (TextView)pane.findViewById(R.id.number);
					        if (number.length() > 0) {
					        	tv.setText(number);
					        	tv.setVisibility(View.VISIBLE);
					        } else {
					            tv.setVisibility(View.GONE);
					        }
				            pane.setTag(bItem);
		            	} else if (item instanceof ListActionItem) {
		            		ListActionItem lItem = (ListActionItem)item;
		            		tv.setTextColor(mContext.getResources().getColor(R.color.white));
				            tv.setVisibility(View.VISIBLE);
				            tv.setText(lItem.Label);
				            iv.setBackgroundColor(mContext.getResources().getColor(R.color.black));
				            pane.findViewById(R.id.number).setVisibility(View.GONE);		        
				            pane.setTag(lItem);		            		
		            	}
			            // Both bookmark and action tiles get the listener, but only a bookmark tag
			            // leads to selectChannel.
			            pane.setOnClickListener(mOnClickPanel);
		            } else {
			            tv.setVisibility(View.GONE);
			            iv.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			            pane.findViewById(R.id.number).setVisibility(View.GONE);		        
			            pane.setOnClickListener(null);
		            }
		    	}
		    }   		
        }

		return newView;
	}

    View.OnClickListener mOnClickPanel = new View.OnClickListener() {
    	public void onClick(View v) {
    		// Feedback is given before the tag check, so every tile click produces it.
    		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            Object tag = v.getTag();
            if (tag instanceof Bookmark) {
                Bookmark bItem = (Bookmark)tag;
                mNavigator.selectChannel(bItem.Id);
            }
    	}
    };
    
}
