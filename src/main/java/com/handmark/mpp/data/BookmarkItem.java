/*
 * Holds the Story items of one bookmark and persists them in the cache file "bm_<Id>.dat" through
 * CacheFileTool, which calls Serialize and Deserialize. The item list is loaded once, on demand.
 * Every change sets mDirty, and SaveBookmarkItem writes only while that flag is up. The list's
 * methods lock on the instance, and getItems hands out a copy, so callers can iterate while
 * another thread edits.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The items of one bookmark, kept in a cache file of their own.
 */
public class BookmarkItem implements ISerializable
{
	public String Id;
	/**
	 * How long, in ms, the items stay fresh.
	 */
	public long StaleLimit = 15 * 60 * 1000L;

	private ArrayList<Story> mItems = new ArrayList<Story>();
	private long mLastUpdated = 0;
	private boolean mDirty = false;
	/**
	 * Set by loading, clear and AddItem alike, so once items are added or cleared, a
	 * LoadBookmarkItem(false) no longer reads the file over them.
	 */
	private boolean mLoaded = false;
	private boolean mExact = false;

	public BookmarkItem(String id)
	{
		Id = id;
	}

	private CacheFileTool getCacheFile()
	{
		return new CacheFileTool("bm_" + Id + ".dat", Configuration.getApplicationContext(), true);
	}

	/**
	 * Reads the items from the cache file once, or again when bForce is set.
	 */
	public synchronized void LoadBookmarkItem(boolean bForce)
	{
		if (mLoaded && !bForce)
			return;
		// Deserialize appends to mItems, so the list is emptied first; without this, a forced
		// reload would duplicate every item.
		mItems.clear();
		getCacheFile().Load(this);
		mLoaded = true;
		// Items just read from the file match it, so there is nothing to save.
		mDirty = false;
	}

	public synchronized void SaveBookmarkItem()
	{
		// A failed Save leaves mDirty set, so the next call tries again.
		if (mDirty && getCacheFile().Save(this))
			mDirty = false;
	}

	public synchronized void SetDirty()
	{
		mDirty = true;
	}

	/**
	 * An exact bookmark's items belong to its channel handler; feed refreshes leave them alone.
	 */
	public void setExact(boolean exact)
	{
		mExact = exact;
	}

	public boolean isExact()
	{
		return mExact;
	}

	public String getAttributes()
	{
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(Id);
		// Gives "" when the lineup has no bookmark with this Id.
		return bookmark != null ? bookmark.getAttribute() : "";
	}

	public long getLastUpdated()
	{
		return mLastUpdated;
	}

	public synchronized void setLastUpdatedNow()
	{
		mLastUpdated = System.currentTimeMillis();
		mDirty = true;
	}

	public synchronized void clear()
	{
		mLoaded = true;
		mItems.clear();
		mDirty = true;
	}

	public synchronized void AddItem(Story story)
	{
		mLoaded = true;
		mItems.add(story);
		mDirty = true;
	}

	public synchronized void RemoveItem(Story story)
	{
		// Marks dirty even when the story was not in the list.
		mItems.remove(story);
		mDirty = true;
	}

	public synchronized void RemoveItem(String id)
	{
		Story story = getItem(id);
		if (story != null)
			RemoveItem(story);
	}

	public synchronized Story getItem(int index)
	{
		// Throws IndexOutOfBoundsException outside 0..getItemsCount()-1.
		return mItems.get(index);
	}

	public synchronized Story getItem(String id)
	{
		for (Story story : mItems)
			if (story.Id.equals(id))
				return story;
		return null;
	}

	public synchronized ArrayList<Story> getItems()
	{
		return new ArrayList<Story>(mItems);
	}

	public synchronized int getItemsCount()
	{
		return mItems.size();
	}

	@Override
	public synchronized boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		// Must read in the order Serialize writes: the last-update time as a long, an int count,
		// then that many stories.
		mLastUpdated = reader.readLong();
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			Story story = new Story();
			story.Deserialize(reader);
			mItems.add(story);
		}
		return true;
	}

	@Override
	public synchronized boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeLong(mLastUpdated);
		writer.writeInt(mItems.size());
		for (Story story : mItems)
			story.Serialize(writer);
		return true;
	}
}
