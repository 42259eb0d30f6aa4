/*
 * Keeps per-widget state in a map keyed by widget id, behind a lazily built singleton that loads
 * the cache file on first use. Every method is synchronized on the instance. Reads go through
 * find, which returns throwaway defaults for an unknown id, while writes go through get, which
 * adds the entry. Setters of the category, position and play mode save the whole map at once. The
 * count and the server-updating flag are never written.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The state of each home-screen widget: its category, the story it shows and whether it plays.
 * The category, position and play mode are kept in a cache file; the item count and the refresh
 * flag last as long as the process.
 */
public class WidgetDataCache implements ISerializable
{
	private static final String FILENAME = "widgetdatacache.dat";
	private static WidgetDataCache mInstance = null;

	private HashMap<Integer, WidgetData> mWidgets = new HashMap<Integer, WidgetData>();

	private static class WidgetData
	{
		String className = "";
		String categoryId = "";
		int position = 0;
		int count = 0;
		boolean serverUpdating = false;
		boolean playMode = false;
	}

	public static synchronized WidgetDataCache getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new WidgetDataCache();
			// The new instance is handed to the cache file to load before getInstance returns it
			// to any caller.
			getCacheFile().Load(mInstance);
		}
		return mInstance;
	}

	private static CacheFileTool getCacheFile()
	{
		// A new CacheFileTool is built for each load or save.
		return new CacheFileTool(FILENAME, Configuration.getApplicationContext(), true);
	}

	private WidgetData find(int widgetId)
	{
		WidgetData data = mWidgets.get(widgetId);
		// An unknown widget reads as "", 0 and false without being added to the map.
		return data != null ? data : new WidgetData();
	}

	private WidgetData get(int widgetId)
	{
		WidgetData data = mWidgets.get(widgetId);
		if (data == null)
		{
			data = new WidgetData();
			mWidgets.put(widgetId, data);
		}
		return data;
	}

	/**
	 * "" before a category is picked.
	 */
	public synchronized String getCategoryId(int widgetId)
	{
		return find(widgetId).categoryId;
	}

	/**
	 * The widget of that provider class shows the category from its first story.
	 */
	public synchronized void setCategoryId(int widgetId, String categoryId, String className)
	{
		WidgetData data = get(widgetId);
		data.categoryId = categoryId;
		data.className = className;
		// Position goes back to 0 so that a newly picked category starts at its first story.
		data.position = 0;
		getCacheFile().Save(this);
	}

	public synchronized int getPosition(int widgetId)
	{
		return find(widgetId).position;
	}

	public synchronized void setPosition(int widgetId, int position)
	{
		get(widgetId).position = position;
		getCacheFile().Save(this);
	}

	public synchronized int getCount(int widgetId)
	{
		return find(widgetId).count;
	}

	public synchronized void setCount(int widgetId, int count)
	{
		get(widgetId).count = count;
	}

	public synchronized boolean getServerUpdating(int widgetId)
	{
		return find(widgetId).serverUpdating;
	}

	public synchronized void setServerUpdating(int widgetId, boolean updating)
	{
		get(widgetId).serverUpdating = updating;
	}

	public synchronized boolean isPlayMode(int widgetId)
	{
		return find(widgetId).playMode;
	}

	public synchronized void setPlayMode(int widgetId, boolean playMode)
	{
		get(widgetId).playMode = playMode;
		getCacheFile().Save(this);
	}

	/**
	 * The widgets that cycle through their stories.
	 */
	public synchronized ArrayList<Integer> getPlayingWidgets()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// HashMap order is unspecified, so the ids come back in no fixed order.
		for (Integer id : mWidgets.keySet())
			if (mWidgets.get(id).playMode)
				ids.add(id);
		return ids;
	}

	/**
	 * Forgets every widget of the provider class.
	 */
	public synchronized void removeAllWidgets(String className)
	{
		Iterator<WidgetData> it = mWidgets.values().iterator();
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// values.
		while (it.hasNext())
			if (it.next().className.equals(className))
				it.remove();
		getCacheFile().Save(this);
	}

	@Override
	public synchronized boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		// The version is not used. Entries are read in the order Serialize writes them, and get
		// merges them into existing entries, leaving count and serverUpdating as they are.
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			WidgetData data = get(reader.readInt());
			data.className = reader.readUTF();
			data.categoryId = reader.readUTF();
			data.position = reader.readInt();
			data.playMode = reader.readBoolean();
		}
		return true;
	}

	@Override
	public synchronized boolean Serialize(DataOutputStream writer) throws IOException
	{
		// Writes the entry count, then for each widget its id, class name, category, position and
		// play mode.
		writer.writeInt(mWidgets.size());
		for (Integer id : mWidgets.keySet())
		{
			WidgetData data = mWidgets.get(id);
			writer.writeInt(id);
			writer.writeUTF(data.className);
			writer.writeUTF(data.categoryId);
			writer.writeInt(data.position);
			writer.writeBoolean(data.playMode);
		}
		return true;
	}
}
