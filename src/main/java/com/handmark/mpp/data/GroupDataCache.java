package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The bookmark tree under the root "G000", kept in a cache file. The single instance holds the
 * user's lineup; MppBrowser fills a second one with the catalog.
 */
public class GroupDataCache implements ISerializable
{
	private static GroupDataCache mInstance = null;

	private final String mFileName;
	private LinkedHashMap<String, Bookmark> mBookmarks = new LinkedHashMap<String, Bookmark>();
	/**
	 * The last feed token the server sent for each bookmark; MppRSS replaces a bookmark's items only
	 * when its token changes.
	 */
	private HashMap<String, String> mTokens = new HashMap<String, String>();

	public static synchronized GroupDataCache getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new GroupDataCache("groupdatacache.dat");
			new CacheFileTool(mInstance.mFileName, Configuration.getApplicationContext(), true).Load(mInstance);
		}
		return mInstance;
	}

	public GroupDataCache(String fileName)
	{
		mFileName = fileName;
	}

	/**
	 * Takes the bookmark elements of a content-server reply; bFull replaces every bookmark under the
	 * root. In the lineup, a feed's items are replaced when its token changed, or always with bForce;
	 * a bookmark with no token, or whose items belong to a channel handler, keeps its items.
	 */
	public synchronized void readFolders(Element root, boolean bFull, boolean bForce)
	{
		if (bFull)
		{
			Bookmark top = mBookmarks.get("G000");
			mBookmarks.clear();
			if (top != null)
			{
				top.getChildBookmarks().clear();
				mBookmarks.put(top.Id, top);
			}
		}
		NodeList bookmarks = root.getElementsByTagName("bookmark");
		for (int i = 0; i < bookmarks.getLength(); i++)
		{
			Element e = (Element)bookmarks.item(i);
			Bookmark bookmark = new Bookmark();
			bookmark.setAttributes(e);
			addBookmark(bookmark);
			String token = e.getAttribute("token");
			if (this != mInstance || token.length() == 0 || (!bForce && token.equals(mTokens.get(bookmark.Id))))
				continue;
			BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmark.Id);
			if (bookmarkItem.isExact())
				continue;
			ArrayList<Story> old = bookmarkItem.getItems();
			bookmarkItem.clear();
			NodeList items = e.getElementsByTagName("item");
			for (int j = 0; j < items.getLength(); j++)
			{
				Story story = new Story();
				story.setFromElement((Element)items.item(j), bookmark.Id);
				story.setAttribute(bookmark.getAttribute());
				for (Story oldStory : old)
					if (oldStory.Id.equals(story.Id) && oldStory.isStoryRead())
						story.setStoryRead();
				bookmarkItem.AddItem(story);
			}
			bookmarkItem.setLastUpdatedNow();
			mTokens.put(bookmark.Id, token);
		}
	}

	public synchronized boolean SaveToCache()
	{
		return new CacheFileTool(mFileName, Configuration.getApplicationContext(), true).Save(this);
	}

	/**
	 * True once the lineup holds a channel besides the root.
	 */
	public synchronized boolean isAvailable()
	{
		return mBookmarks.size() > 1;
	}

	public synchronized void clearTokens()
	{
		mTokens.clear();
	}

	public synchronized void clearBookmarks()
	{
		mBookmarks.clear();
		mTokens.clear();
	}

	public synchronized void addBookmark(Bookmark bookmark)
	{
		Bookmark old = mBookmarks.put(bookmark.Id, bookmark);
		Bookmark parent = mBookmarks.get(bookmark.getParentId());
		if (parent != null)
		{
			parent.getChildBookmarks().remove(old);
			parent.getChildBookmarks().add(bookmark);
		}
		if (old != null)
			bookmark.getChildBookmarks().addAll(old.getChildBookmarks());
	}

	public synchronized void removeBookmark(String id)
	{
		Bookmark bookmark = mBookmarks.remove(id);
		if (bookmark != null && mBookmarks.containsKey(bookmark.getParentId()))
			mBookmarks.get(bookmark.getParentId()).getChildBookmarks().remove(bookmark);
	}

	public synchronized Bookmark getBookmarkById(String id)
	{
		return mBookmarks.get(id);
	}

	public synchronized ArrayList<Bookmark> getAllBookmarks()
	{
		return new ArrayList<Bookmark>(mBookmarks.values());
	}

	/**
	 * The first bookmark whose attribute holds attr, such as "[weather]".
	 */
	public synchronized Bookmark getBookmarkWithAttribute(String attr)
	{
		for (Bookmark bookmark : mBookmarks.values())
			if (bookmark.getAttribute().length() > 0 && bookmark.getAttribute().contains(attr))
				return bookmark;
		return null;
	}

	/**
	 * An empty parentId matches a bookmark of that label under any parent.
	 */
	public synchronized Bookmark getBookmarkWithLabel(String parentId, String label)
	{
		for (Bookmark bookmark : mBookmarks.values())
			if (bookmark.Label.equals(label) && (parentId.length() == 0 || parentId.equals(bookmark.getParentId())))
				return bookmark;
		return null;
	}

	public synchronized Bookmark getAlertsBookmark()
	{
		for (Bookmark bookmark : mBookmarks.values())
			if (bookmark.isAlert())
				return bookmark;
		return null;
	}

	/**
	 * The children of a bookmark in display order; empty for an unknown id.
	 */
	public synchronized ArrayList<Bookmark> getChildBookmarks(String id)
	{
		ArrayList<Bookmark> children = new ArrayList<Bookmark>();
		Bookmark bookmark = mBookmarks.get(id);
		if (bookmark != null)
			children.addAll(bookmark.getChildBookmarks());
		Collections.sort(children, new Comparator<Bookmark>()
		{
			public int compare(Bookmark b1, Bookmark b2)
			{
				return b1.getDisplayIndex() - b2.getDisplayIndex();
			}
		});
		return children;
	}

	@Override
	public synchronized boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			Bookmark bookmark = new Bookmark();
			bookmark.Deserialize(reader);
			addBookmark(bookmark);
		}
		count = reader.readInt();
		for (int i = 0; i < count; i++)
			mTokens.put(reader.readUTF(), reader.readUTF());
		return true;
	}

	@Override
	public synchronized boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeInt(mBookmarks.size());
		for (Bookmark bookmark : mBookmarks.values())
			bookmark.Serialize(writer);
		writer.writeInt(mTokens.size());
		for (String id : mTokens.keySet())
		{
			writer.writeUTF(id);
			writer.writeUTF(mTokens.get(id));
		}
		return true;
	}
}
