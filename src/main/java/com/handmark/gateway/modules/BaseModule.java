/*
 * Base for gateway modules that also serve as their own list adapter. Subclasses expose a cache of
 * items through getCacheCount, getCacheItem and getCacheItemView. refreshViewItems groups those
 * items into rows, one or two items per row depending on screen size and orientation. getView
 * renders each row, placing two items side by side in equal halves, and makes the row open the
 * module through the callback when clicked. A module counts as ready only when it is both enabled
 * and configured.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.handmark.mpp.data.Configuration;

import java.util.ArrayList;

public abstract class BaseModule extends BaseAdapter implements GatewayModule
{
	protected String mName = "";
	protected String mDesc = "";
	protected int mID = 0;
	protected int mViewState = 0;
	protected boolean mEnabled = false;
	protected boolean mConfigured = false;
	protected Context mContext = null;
	protected ModuleCallback mCallback = null;
	/**
	 * These three layout flags are read once, when the module is constructed, so they reflect the
	 * configuration at that moment.
	 */
	protected boolean isLarge = Configuration.isLargeLayout();
	protected boolean isXLarge = Configuration.isXLargeLayout();
	protected boolean isLandscape = Configuration.isLandscape();
	/**
	 * Rows built by refreshViewItems; getCount, getItem, isEmpty and getView all read this list.
	 */
	protected ArrayList<LayoutContainer> mViewItems = new ArrayList<LayoutContainer>();
	
	/**
	 * Holds the cached items shown together in one row.
	 */
	public class LayoutContainer
	{
	    public ArrayList<Object> mItems = new ArrayList<Object>();
	}
	
	@Override
	public abstract void initialize(Context context, ModuleCallback callback);

	@Override
	public Adapter getAdapter()
	{
		return this;
	}
	
	@Override
	public View getListViewItem()
	{
		// Renders the first cached item for the module's list row, or returns null when the cache
		// is empty.
		return getCacheCount() > 0 ? getCacheItemView(getCacheItem(0)) : null;
	}
	
	protected abstract int getCacheCount();
	protected abstract Object getCacheItem(int position);
	protected abstract View getCacheItemView(Object item);
	
	protected boolean isReady() {
		// Both flags must be set; an enabled but unconfigured module is not ready.
		return isEnabled() && isConfigured();
	}

	protected boolean isConfigured() {
		return mConfigured;
	}

	/**
	 * Goes through the shared ModuleManager with the application context; the manager does nothing
	 * until a callback has been given to it.
	 */
	protected void updateModules() {
		Context context = Configuration.getApplicationContext();
		ModuleManager.getInstance().refreshModules(context);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public boolean isEmpty() 
	{
		return mViewItems.size() == 0;
	}

	@Override
	public int getCount() 
	{
		return mViewItems.size();
	}

	@Override
	public Object getItem(int position) 
	{
	    // Out-of-range positions give null instead of throwing.
	    return position >= 0 && position < mViewItems.size() ? mViewItems.get(position) : null;
	}

	/**
	 * Dereferences mCallback when clicked, so the callback must be non-null by then.
	 */
	private android.view.View.OnClickListener mOnClickModule = new android.view.View.OnClickListener() { 
	    @Override
	    public void onClick(View v) {
	        mCallback.showModule(BaseModule.this);
	    }
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	    View newView = null;
	    if (position >= 0 && position < mViewItems.size())
	    {
	        LayoutContainer item = mViewItems.get(position);
	        // For two or more items, each child gets width 0 and weight 1, so two items take half
	        // the row each.
	        if (item.mItems.size() > 1)
	        {
    	        LinearLayout llayout = new LinearLayout(mContext);
    	        android.view.ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	        llayout.setLayoutParams(vparams);
    	        llayout.setOrientation(LinearLayout.HORIZONTAL);
    	        newView = llayout;
    	        for (Object litem : item.mItems)
    	        {
    	            View layout = getCacheItemView(litem);
    	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
    	            params.weight = 1.0f;
    	            llayout.addView(layout, params);
    	        }
	        }
	        else
	        {
	            // A row always has at least one item, because refreshViewItems adds an item right
	            // after creating its container.
	            Object litem = item.mItems.get(0);
	            newView = getCacheItemView(litem);
	        }
	        // A view that is already clickable keeps its own click handling; only the others are
	        // wired to open the module.
	        if (!newView.isClickable())
	        {
	            newView.setOnClickListener(mOnClickModule);
	            newView.setHapticFeedbackEnabled(true);
	            newView.setClickable(true);
	        }
	    }
		// Null for an out-of-range position.
		return newView;
	}
	
	@Override
    public void enable(boolean bEnabled)
	{
		mEnabled = bEnabled;
	}
	
	@Override
    public boolean isEnabled()
	{
		return mEnabled;
	}

	@Override
    public String getName()
	{
		return mName;
	}
	
	@Override
	public String getDescription()
	{
		return mDesc;
	}

	@Override
    public void setViewState(int viewState)
	{
		mViewState = viewState;
	}

	@Override
	public void onModuleAdded()
	{
	}

	@Override
	public void onModuleRemoved() 
	{
	}
	
    /**
     * Rebuilds the rows from the cache. Landscape and portrait on extra-large screens put two
     * items per row; other portrait screens put one. For example, 5 items in landscape give rows
     * [0,1], [2,3] and [4].
     */
    protected void refreshViewItems()
    {
        // Cleared first so a rebuild does not append duplicate rows.
        mViewItems.clear();
        LayoutContainer curLayout = null;
        int count = getCacheCount();
        for (int i = 0; i < count; i++)
        {
            Object item = getCacheItem(i);
            if (curLayout == null)
            {
                curLayout = new LayoutContainer();
                mViewItems.add(curLayout);
            }
            curLayout.mItems.add(item);
            // Both landscape branches close a row after its second item, so isLarge makes no
            // difference here.
            if (isLandscape)
            {
                if (isLarge)
                {
                    if (curLayout.mItems.size() > 1)
                    {
                        curLayout = null;
                    }
                }
                else
                {
                    if (curLayout.mItems.size() > 1)
                    {
                        curLayout = null;
                    }
                }
            }
            else
            {
                if (isXLarge)
                {
                    if (curLayout.mItems.size() > 1)
                    {
                        curLayout = null;
                    }
                }
                else
                {
                    // Portrait on a screen that is not extra-large closes every row after one
                    // item.
                    curLayout = null;
                }
            }
        }
    }
    
    
}
