/*
 * Supplies rows for a guide list, each a bookmark drawn as a label over a colored background. The
 * one-context constructor seeds two fixed category rows, MYLINEUP and CREATEDBYME; the other fills
 * from a cache's children of a given bookmark id. updateAvailableItems only appends, so a caller
 * that refills the list calls clear first and notifyDataSetChanged after. setAllowCatleaf only
 * affects updateAvailableItems calls made after it.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;

import java.util.ArrayList;

public class ChannelGuideAdapter extends BaseAdapter {

	/**
	 * Rows in display order; a row's index here is also the id that getItemId returns.
	 */
	protected ArrayList<Bookmark> mItems = new ArrayList<Bookmark>();
	protected LayoutInflater mLayoutInflater = null;
	protected Context mContext = null;
    /**
     * When true, catleaf bookmarks pass the filter in updateAvailableItems even without content.
     */
    protected boolean mAllowCatleaf = false;
	
	public ChannelGuideAdapter(Context ctx) {
		mLayoutInflater = LayoutInflater.from(ctx);
        mContext = ctx;

    	Bookmark b = null;

    	// Add default categories
    	b = new Bookmark("MYLINEUP", ctx.getString(R.string.my_lineup), "");
        b.parseColor("000");
        mItems.add(b);

        b = new Bookmark("CREATEDBYME", ctx.getString(R.string.created_by_me), "");
        b.parseColor("000");
        mItems.add(b);
	}

    public ChannelGuideAdapter(Context ctx, GroupDataCache cache, String bookmarkId) {
        super();
        mLayoutInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        // This runs before any setAllowCatleaf call can happen, so catleaf bookmarks are always
        // left out of this first fill.
        updateAvailableItems(cache, bookmarkId);
    }

    public void setAllowCatleaf(boolean bAllow) {
        mAllowCatleaf = bAllow;
    }
    
	public void updateAvailableItems(GroupDataCache cache, String bookmarkId) {
		ArrayList<Bookmark> bookmarks = cache.getChildBookmarks(bookmarkId);
		for (Bookmark bItem : bookmarks) {
			// A bookmark is kept if it has non-empty content and is not saved, or if catleafs are
			// allowed and it is a catleaf; e.g. an unsaved bookmark with empty content is dropped
			// unless both of the latter hold.
			if ((bItem.getContent().length() > 0 && !bItem.isSaved())
                || (mAllowCatleaf && bItem.isCatLeaf())) {
                mItems.add(bItem);
			}
		}
	}

    public void clear() {
        mItems.clear();
    }
	
    public boolean isEnabled(int position) {
        return true;
    }

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return (position >= 0 && position < mItems.size() ? mItems.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		View newView = null;
	    Bookmark bItem = (Bookmark)getItem(position);
	    if (bItem != null) { 
	        // A recycled view is reused only when its root id matches this row layout; anything
	        // else is replaced by a fresh inflate.
	        if (convertView != null && convertView.getId() == R.id.channel_layout) {
	            newView = convertView;
	        }
	        else {
	            newView = mLayoutInflater.inflate(R.layout.gateway_channel, null);
	        }
	        
	        TextView tv = (TextView)newView.findViewById(R.id.channel_name);
	        Typeface typeface = GatewayNavigator.getFont();
	        if (typeface != null) {
	        	tv.setTypeface(typeface);
	        }
	        tv.setText(bItem.Label);
	        
	        ImageView iv = (ImageView)newView.findViewById(R.id.channel_background);
	        int color = bItem.getColor();
	        // A color of -1 from the bookmark falls back to the black color resource.
	        if (color == -1) {
	        	color = mContext.getResources().getColor(R.color.black);
	        }
	        iv.setBackgroundColor(color);
	        
	        
	        String number = "";
	        TextView numberView = (TextView)newView.findViewById(R.id.number);
	        if (number.length() > 0) {
	        	numberView.setText(number);
	        	numberView.setVisibility(View.VISIBLE);	        	
	        } else {
	        	numberView.setVisibility(View.GONE);
	        }
	
	        newView.setClickable(false);
	        newView.setPadding(0, 0, 0, 0);
	        newView.setVisibility(View.VISIBLE);
	        // The tag carries the bookmark so click handlers such as GatewayGuide.onItemClick can
	        // read it from the clicked view.
	        newView.setTag(bItem);
	    }

		
		return newView;
	}

	

}
