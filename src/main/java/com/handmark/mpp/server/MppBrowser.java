/*
 * Fetches the channel catalog, reads its folders under a fresh "G000" root, saves it to its own
 * cache file, publishes it in the static field and marks the catalog as updated in AppSettings.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;

/**
 * Call 304: the catalog of channels, kept in a GroupDataCache of its own.
 */
public class MppBrowser extends MppServerBase
{
	/**
	 * Shared by every instance; null until one call has succeeded in this process.
	 */
	private static GroupDataCache mCatalog = null;
	private boolean mForce;

	public MppBrowser(ISupportProgress progress, boolean bForce)
	{
		super(progress);
		mForce = bForce;
	}

	@Override
	public int getCallId()
	{
		return 304;
	}

	public GroupDataCache getCatalogCache()
	{
		return mCatalog;
	}

	@Override
	protected String ConstructURL()
	{
		// The force flag is sent as 1 or 0.
		return contentUrl("browse") + "&force=" + (mForce ? 1 : 0);
	}

	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		GroupDataCache catalog = new GroupDataCache("catalogcache.dat");
		Bookmark root = new Bookmark("G000", "Catalog", "");
		catalog.addBookmark(root);
		catalog.readFolders(parseXml(data).getDocumentElement(), false, false);
		catalog.SaveToCache();
		// The catalog is swapped only after it has been read and saved, so a parse that throws
		// leaves the previous catalog in place.
		mCatalog = catalog;
		AppSettings.getInstance().setCatalogUpdated();
		return OK;
	}
}
