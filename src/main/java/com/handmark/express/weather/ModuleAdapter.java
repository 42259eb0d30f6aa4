package com.handmark.express.weather;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.express.data.weather.LocationItem;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.util.ArrayList;

/**
 * The weather module of the gateway's module strip: one cell per saved location with a forecast,
 * drawn as the weather channel draws its rows. Its detail is the channel's list of locations. It
 * is enabled while the weather channel is in the lineup.
 */
public class ModuleAdapter extends BaseModule
{
	private static final String TAG = "express:weather.ModuleAdapter";
	private static final String ATTRIBUTE = "[weather]";

	private Bookmark mBookmark = null;
	private ArrayList<Story> mLocations = new ArrayList<Story>();
	private long mShownUpdate = -1;

	@Override
	public void initialize(Context context, ModuleCallback callback)
	{
		mContext = context;
		mCallback = callback;
		mName = context.getResources().getString(R.string.weather);
		mDesc = mName;
		mBookmark = GroupDataCache.getInstance().getBookmarkWithAttribute(ATTRIBUTE);
		enable(mBookmark != null);
		if (isEnabled())
			update();
	}

	/**
	 * Stale once the channel has received forecasts since the cells were made.
	 */
	@Override
	public boolean isStale()
	{
		return mBookmark != null && getBookmarkItem().getLastUpdated() != mShownUpdate;
	}

	/**
	 * Remakes the cells from the saved locations; the channel's handler fetches their forecasts.
	 */
	@Override
	public void update()
	{
		BookmarkItem bookmarkItem = getBookmarkItem();
		mShownUpdate = bookmarkItem.getLastUpdated();
		mLocations.clear();
		for (Story location : bookmarkItem.getItems())
		{
			if (location.getParsedContent() instanceof LocationItem)
				mLocations.add(location);
		}
		Diagnostics.d(TAG, "update " + mLocations.size());
		refreshViewItems();
		notifyDataSetChanged();
	}

	private BookmarkItem getBookmarkItem()
	{
		return ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);
	}

	@Override
	protected int getCacheCount()
	{
		return mLocations.size();
	}

	@Override
	protected Object getCacheItem(int position)
	{
		return mLocations.get(position);
	}

	@Override
	protected View getCacheItemView(Object item)
	{
		return CustomDataManager.getInstance().getHandler(ATTRIBUTE).getView(item, mContext, 0, null, null);
	}

	/**
	 * The weather channel's list, whose rows open as they do on the channel's page.
	 */
	@Override
	public View getDetailViewItem()
	{
		final BaseItemsAdapter adapter = new BaseItemsAdapter(mContext, mBookmark.Id, null, 0);
		adapter.updateAvailableItems(false, false);
		ListView list = new ListView(mContext);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				adapter.onItemClicked(adapter.getItem(position));
			}
		});
		return list;
	}
}
