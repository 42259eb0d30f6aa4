package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.gateway.widget.GatewayItemViewer1;
import com.handmark.gateway.widget.GatewayItemViewer2;
import com.handmark.gateway.widget.GatewayItemViewer3;
import com.handmark.gateway.widget.GatewayItemViewer4;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The channels under a group, one pager screen each. A channel's screen is a list of its rows.
 */
public class NavigatorAdapter extends BaseAdapter
{
	protected Context mContext;
	protected String mBookmarkId;
	protected ArrayList<Object> mItems = new ArrayList<Object>();
	private ArrayList<BaseItemsAdapter> mPages = new ArrayList<BaseItemsAdapter>();

	public NavigatorAdapter(Context context, String bookmarkId)
	{
		mContext = context;
		mBookmarkId = bookmarkId;
		updateAvailableItems(bookmarkId);
	}

	/**
	 * Reloads the channels; the gateway's adapter does without it (the navigator's data observer
	 * reloads them on resume).
	 */
	public void updateAvailableItems()
	{
		updateAvailableItems(mBookmarkId);
	}

	public void updateAvailableItems(String bookmarkId)
	{
		mBookmarkId = bookmarkId;
		mItems.clear();
		mItems.addAll(GroupDataCache.getInstance().getChildBookmarks(bookmarkId));
	}

	public void removedSavedItems()
	{
		for (int i = mItems.size() - 1; i >= 0; i--)
			if (((Bookmark)mItems.get(i)).isSaved())
				mItems.remove(i);
	}

	/**
	 * The channel that the default_channel property names, or -1.
	 */
	public int getDefaultItemIndex()
	{
		String id = com.handmark.mpp.data.Configuration.getProperty("default_channel");
		return id.length() > 0 ? getGroupIndex(id) : -1;
	}

	public String getGroupId(int position)
	{
		Bookmark bookmark = (Bookmark)getItem(position);
		return bookmark != null ? bookmark.Id : "";
	}

	public int getGroupIndex(String bookmarkId)
	{
		for (int i = 0; i < mItems.size(); i++)
			if (((Bookmark)mItems.get(i)).Id.equals(bookmarkId))
				return i;
		return -1;
	}

	ArrayList<String> getGroupIds()
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < mItems.size(); i++)
			ids.add(getGroupId(i));
		return ids;
	}

	public int getCount()
	{
		return mItems.size();
	}

	public Object getItem(int position)
	{
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The rows of a channel: its handler's for a channel with one; one saved story per row for the
	 * reading list; small tiles of results for search; a large photo and rows of three for a
	 * channel of photos only; otherwise the mixed magazine rows.
	 */
	protected BaseItemsAdapter createItemsAdapter(Bookmark bookmark)
	{
		if (CustomDataManager.getInstance().getHandler(bookmark.getAttribute()) != null)
			return new BaseItemsAdapter(mContext, bookmark.Id, this, R.string.no_stories);
		if (bookmark.Id.equals("READINGLIST"))
			return new GatewayItemViewer4(mContext, bookmark.Id, this, R.string.no_stories);
		if (bookmark.Id.equals("SEARCH"))
			return new GatewayItemViewer3(mContext, bookmark.Id, this, R.string.no_stories);
		ArrayList<Story> stories = ItemsDataCache.getInstance().getBookmarkItemById(bookmark.Id).getItems();
		boolean photos = stories.size() > 0;
		for (Story story : stories)
			photos &= story.isPhoto();
		if (photos)
			return new GatewayItemViewer2(mContext, bookmark.Id, this, R.string.no_stories);
		return new GatewayItemViewer1(mContext, bookmark.Id, this, R.string.no_stories);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0)
			mPages.clear();
		final BaseItemsAdapter adapter = createItemsAdapter((Bookmark)getItem(position));
		adapter.updateAvailableItems(false, true);
		mPages.add(adapter);
		ListView list = new ListView(mContext);
		list.setAdapter(adapter);
		if (!adapter.usesListItemDivider())
			list.setDivider(null);
		if (adapter.getDataHandler() != null && adapter.getDataHandler().providesContainerSettings())
			adapter.getDataHandler().configureContainer(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				adapter.onItemClicked(adapter.getItem(position));
			}
		});
		((Activity)mContext).registerForContextMenu(list);
		return list;
	}

	/**
	 * Rebuilds every page's rows from the current items.
	 */
	public void refreshPages()
	{
		for (BaseItemsAdapter page : mPages)
		{
			page.updateAvailableItems(false, true);
			page.notifyDataSetChanged();
		}
	}

	public void updateStalePages(ISupportProgress progress)
	{
		for (BaseItemsAdapter page : mPages)
			if (page.getDataHandler() != null && page.getDataHandler().isContentStale())
				page.getDataHandler().UpdateData(progress);
	}
}
