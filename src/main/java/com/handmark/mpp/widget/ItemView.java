package com.handmark.mpp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

/**
 * One page of ItemViewerActivity: the detail of one item. Subclasses inflate their layout into
 * it; the activity asks it about its nav buttons, dialogs and saved state.
 */
public abstract class ItemView extends LinearLayout implements ISupportProgress
{
	protected Story mStory = null;
	protected String mBookmark = "";
	protected Handler mHandler = new Handler();
	protected boolean mViewInitialized = false;

	public ItemView(Context context)
	{
		this(context, null);
	}

	public ItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Finds the story in its bookmark; a page whose item is not a story keeps mStory null.
	 */
	public void initialize(String bookmarkId, String storyId, int selIndex, int totalCount)
	{
		mBookmark = bookmarkId;
		BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		mStory = bookmarkItem.getItem(storyId);
	}

	public Story getNewsItem()
	{
		return mStory;
	}

	/**
	 * Called when the pager settles on this page.
	 */
	public void onFinishedScroll()
	{
		if (mStory != null)
			mStory.reportFullStoryView();
	}

	/**
	 * A layout of extra buttons for the button bar, or -1 (or 0) for none.
	 */
	public int getButtonBarContentId()
	{
		return -1;
	}

	public void updateButtonBarButtons(View buttonBar)
	{
	}

	public int getBackgroundResourceId()
	{
		return 0;
	}

	public boolean isNavButtonEnabled(int navButtonId)
	{
		if (navButtonId == R.id.nav_share)
			return mStory != null;
		if (navButtonId == R.id.nav_save)
			return mStory != null && mStory.isSaveable();
		return navButtonId == R.id.nav_home;
	}

	/**
	 * Share sends the story; save adds it to the reading list.
	 */
	public void onClickNavButton(int navButtonId)
	{
		if (mStory == null)
			return;
		if (navButtonId == R.id.nav_share)
		{
			Enclosure thumb = mStory.getThumbnail();
			Utils.ShareCustomStory(getContext(), mStory.getTitle(), mStory.getTitle(), mStory.getStoryText(), mStory.Link, thumb != null ? thumb.getUrl() : "");
		}
		else if (navButtonId == R.id.nav_save)
		{
			BookmarkItem readingList = ItemsDataCache.getInstance().getBookmarkItemById("READINGLIST");
			if (readingList.getItem(mStory.Id) == null)
			{
				readingList.AddItem(mStory);
				readingList.SaveBookmarkItem();
				ItemsDataCache.getInstance().notifyPossibleChanges();
			}
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onRestoreInstanceState(Bundle inState)
	{
	}

	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}

	public void onStartProgress(MppServerBase ps)
	{
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
	}

	public void onCommandCompleted(ISupportSupercall sc)
	{
	}

	public void onCommandError(ISupportSupercall sc)
	{
	}

	public void onAccountError(MppServerBase ps)
	{
	}
}
