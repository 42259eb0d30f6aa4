package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The BookmarkItem of every bookmark, created on first use. Observers hear of changes on the main
 * thread.
 */
public class ItemsDataCache
{
	private static ItemsDataCache mInstance = null;

	private LinkedHashMap<String, BookmarkItem> mItems = new LinkedHashMap<String, BookmarkItem>();
	private ArrayList<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized ItemsDataCache getInstance()
	{
		if (mInstance == null)
			mInstance = new ItemsDataCache();
		return mInstance;
	}

	/**
	 * Creates the BookmarkItem, loaded from its cache file, when the id is new.
	 */
	public synchronized BookmarkItem getBookmarkItemById(String id)
	{
		BookmarkItem item = mItems.get(id);
		if (item == null)
		{
			item = new BookmarkItem(id);
			item.LoadBookmarkItem(false);
			mItems.put(id, item);
		}
		return item;
	}

	/**
	 * A BookmarkItem for every bookmark of the lineup.
	 */
	public synchronized List<BookmarkItem> getAllBookmarkItems()
	{
		ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
		for (Bookmark bookmark : GroupDataCache.getInstance().getAllBookmarks())
			items.add(getBookmarkItemById(bookmark.Id));
		return items;
	}

	public static void SaveToCache()
	{
		ItemsDataCache cache = getInstance();
		ArrayList<BookmarkItem> items;
		synchronized (cache)
		{
			items = new ArrayList<BookmarkItem>(cache.mItems.values());
		}
		for (BookmarkItem item : items)
			item.SaveBookmarkItem();
	}

	public void registerObserver(DataSetObserver observer)
	{
		synchronized (mObservers)
		{
			mObservers.add(observer);
		}
	}

	public void unregisterObserver(DataSetObserver observer)
	{
		synchronized (mObservers)
		{
			mObservers.remove(observer);
		}
	}

	public void notifyPossibleChanges()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				ArrayList<DataSetObserver> observers;
				synchronized (mObservers)
				{
					observers = new ArrayList<DataSetObserver>(mObservers);
				}
				for (DataSetObserver observer : observers)
					observer.onChanged();
			}
		});
	}

	/**
	 * Counts a view of the bookmark's items.
	 */
	public void addT0(String bookmarkId)
	{
		EventLog.trackEvent("t0", bookmarkId);
	}

	/**
	 * Counts an action taken on one of the bookmark's items.
	 */
	public void addT2(String bookmarkId)
	{
		EventLog.trackEvent("t2", bookmarkId);
	}
}
