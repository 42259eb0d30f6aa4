package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.ItemsDataCache;

import java.util.ArrayList;

/**
 * The channel navigator that the main screen hosts: it owns the channels' adapter and keeps the
 * content pager, content_layout, on the current channel.
 */
public abstract class NavigatorLayoutBase extends RelativeLayout
{
	protected String mCurTopBookmarkId = "";
	protected NavigatorAdapter mAdapter = null;
	protected boolean mIgnoreDefaults = false;
	protected boolean mInitialized = false;

	/**
	 * A change of the lineup rebuilds the channels; a change of items refreshes their pages.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			ArrayList<String> before = mAdapter.getGroupIds();
			mAdapter.updateAvailableItems(mCurTopBookmarkId);
			if (before.equals(mAdapter.getGroupIds()))
				mAdapter.refreshPages();
			else
			{
				mAdapter.notifyDataSetChanged();
				// A channel on screen that left the lineup gives way to the one now in its place.
				ContentViewGroup pager = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
				if (mAdapter.getGroupIndex(AppSettings.getInstance().getTopBookmark()) == -1)
					setTopGroup(mAdapter.getGroupId(pager.getCurrentScreen()));
			}
		}
	};

	public NavigatorLayoutBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public abstract void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId);

	public abstract void setTopGroup(String bookmarkId);

	public abstract boolean onBackKeyPressed();

	public abstract void onHandleCheckStaleData();

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onRestoreInstanceState(Bundle savedInstanceState);

	public void onPause()
	{
		ItemsDataCache.getInstance().unregisterObserver(mDataObserver);
	}

	/**
	 * The pages catch up with what changed while the navigator was paused.
	 */
	public void onResume()
	{
		mDataObserver.onChanged();
		ItemsDataCache.getInstance().registerObserver(mDataObserver);
	}

	public Activity getActivity()
	{
		return (Activity)getContext();
	}

	/**
	 * Asks the handler of each channel page whose content is stale for new data.
	 */
	public void checkStaleData(ISupportProgress progress)
	{
		mAdapter.updateStalePages(progress);
	}

	/**
	 * Shows the channel's page and remembers the channel for the next start.
	 */
	protected void notifyOnGroupChanged(String bookmarkId)
	{
		AppSettings.getInstance().setTopBookmark(bookmarkId);
		ContentViewGroup pager = (ContentViewGroup)getActivity().findViewById(R.id.content_layout);
		if (pager == null)
			return;
		if (pager.getAdapter() != mAdapter)
			pager.setAdapter(mAdapter);
		pager.scrollToScreen(mAdapter.getGroupIndex(bookmarkId));
	}
}
