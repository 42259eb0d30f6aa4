package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

/**
 * Call 300: the user's folders and their feeds, or one folder's when a folder id is given. bForce
 * replaces every feed's items, not just those whose token changed.
 */
public class MppRSS extends MppServerBase
{
	private String mFolderId;
	private boolean mForce;

	public MppRSS(ISupportProgress progress, boolean bForce)
	{
		this(progress, "", bForce);
	}

	public MppRSS(ISupportProgress progress, String folderId, boolean bForce)
	{
		super(progress);
		mFolderId = folderId;
		mForce = bForce;
	}

	@Override
	public int getCallId()
	{
		return 300;
	}

	@Override
	protected String ConstructURL()
	{
		return contentUrl("rss") + "&folder=" + encode(mFolderId);
	}

	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		GroupDataCache groups = GroupDataCache.getInstance();
		groups.readFolders(parseXml(data).getDocumentElement(), mFolderId.length() == 0, mForce);
		groups.SaveToCache();
		ItemsDataCache.SaveToCache();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		return OK;
	}
}
