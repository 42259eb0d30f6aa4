/*
 * Asks the content server to delete one bookmark, then removes it from GroupDataCache, saves the
 * cache and tells ItemsDataCache to notify of possible changes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

/**
 * Removes a channel from the user's lineup on the content server, then from the local tree.
 */
public class MppRSSBookmarkDelete extends MppServerBase
{
	private String mBookmarkId;

	public MppRSSBookmarkDelete(ISupportProgress progress, String bookmarkId)
	{
		super(progress);
		mBookmarkId = bookmarkId;
	}

	@Override
	public int getCallId()
	{
		return 302;
	}

	@Override
	protected String ConstructURL()
	{
		return contentUrl("delete") + "&id=" + encode(mBookmarkId);
	}

	@Override
	protected int handleResponse(byte[] data)
	{
		// Runs only after a 200 reply; the reply body is ignored.
		GroupDataCache.getInstance().removeBookmark(mBookmarkId);
		GroupDataCache.getInstance().SaveToCache();
		// Listeners are notified after the save, so they see the tree without the bookmark.
		ItemsDataCache.getInstance().notifyPossibleChanges();
		return OK;
	}
}
