/*
 * Builds the rows of one bookmark from the items cache, lets the bookmark's custom data handler
 * add, sort, draw and act on them, and puts an ad row on top. updateAvailableItems rebuilds
 * mItems; getView, isEnabled, clicks and context menus then ask the handler first and fall back to
 * plain rows when it returns null or false. Images that finish loading come back through
 * onImageReady on another thread and are posted to mHandler before they touch a view. Ads shown in
 * one rebuild are kept in mAds and put back on top in the next.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of one bookmark: its stories, or what the channel's CustomDataHandler makes of them,
 * with action rows and ads. Clicks, context menus and images of the rows come back here.
 */
public class BaseItemsAdapter extends BaseAdapter implements Enclosure.ImageReadyListener
{
	/**
	 * Needs to be an Activity for context menus, a BaseActivity to keep the chosen item, and an
	 * ISupportProgress to refresh stale data.
	 */
	protected Context mContext;
	protected ArrayList<Object> mItems = new ArrayList<Object>();
	protected LayoutInflater mLayoutInflater;
	protected String mBookmarkId;
	protected int mNoItemsStringId;
	/**
	 * Index of the first row that is not an ad: 1 after insertAds has put an ad on top, else 0.
	 */
	protected int mFirstContentItemIndex = 0;
	/**
	 * Ads taken out of the last rows, reused first by insertAds so a rebuild does not fetch a new
	 * ad.
	 */
	protected List<AdvertisingCache.AdvertisingItem> mAds = new ArrayList<AdvertisingCache.AdvertisingItem>();
	protected BaseAdapter mParent;
	/**
	 * Stays null when the bookmark id is null, is unknown to GroupDataCache, or its attribute has
	 * no handler; every null check below then falls back to the plain behaviour.
	 */
	protected CustomDataManager.CustomDataHandler mDataHandler = null;
	private Handler mHandler = null;

	public BaseItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		mContext = ctx;
		mBookmarkId = bookmarkId;
		mParent = parent;
		mNoItemsStringId = noItemsStringId;
		mLayoutInflater = LayoutInflater.from(ctx);
		// A null id skips the lookup, and the adapter then stays empty in updateAvailableItems.
		Bookmark bookmark = bookmarkId == null ? null : GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if (bookmark != null)
			mDataHandler = CustomDataManager.getInstance().getHandler(bookmark.getAttribute());
	}

	/**
	 * The handler that posts image updates to the thread that made this adapter; made once.
	 */
	public void initHandler()
	{
		// The Handler binds to the looper of the thread that first calls this, so call it from the
		// UI thread before images arrive.
		if (mHandler == null)
			mHandler = new Handler();
	}

	public CustomDataManager.CustomDataHandler getDataHandler()
	{
		return mDataHandler;
	}

	/**
	 * Loads the bookmark's stories, lets its handler add to and sort them, and keeps the ads that
	 * were shown for reuse. bRefreshData also asks a handler with stale content for new data.
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		// Collect the ads before mItems is cleared; otherwise insertAds would have to ask the
		// cache for a new one.
		mAds.clear();
		for (Object item : mItems)
			if (item instanceof AdvertisingCache.AdvertisingItem)
				mAds.add((AdvertisingCache.AdvertisingItem)item);
		mItems.clear();
		mFirstContentItemIndex = 0;
		if (mBookmarkId == null)
			return;
		BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		mItems.addAll(bookmarkItem.getItems());
		if (mDataHandler != null)
		{
			// A refresh is only started when the context can show progress.
			if (bRefreshData && mDataHandler.isContentStale() && mContext instanceof ISupportProgress)
				mDataHandler.UpdateData((ISupportProgress)mContext);
			// The empty-list row is added before the handler runs, so the handler sees it and can
			// replace or keep it.
			if (mItems.isEmpty())
				mItems.add(new ListActionItem(mBookmarkId, "ActionNoData", mDataHandler.getNoItemsString(), -1));
			mDataHandler.updateAvailableItems(this, bRefreshData, bInsertAds);
		}
		if (bInsertAds)
			insertAds();
	}

	/**
	 * Puts an ad row first when the settings show ads between rows.
	 */
	public void insertAds()
	{
		if (Configuration.AirplaneMode || !com.handmark.mpp.data.AppSettings.getInstance().ads_articles_show())
			return;
		// A kept ad is used before a new one: the first rebuild asks the cache, later ones take
		// back the ad that was shown.
		AdvertisingCache.AdvertisingItem ad = mAds.size() > 0 ? mAds.remove(0) : AdvertisingCache.getInstance().getNextAd(mBookmarkId, 1);
		// A kept ad may have expired while it was shown; reset loads it again for this bookmark
		// rather than dropping it.
		if (ad.isExpired())
			ad.reset(mBookmarkId);
		mItems.add(0, ad);
		mFirstContentItemIndex = 1;
	}

	public boolean usesListItemDivider()
	{
		return true;
	}

	public boolean getBypassImageServer()
	{
		return Configuration.getProperty("bypass_image_server").equals("1");
	}

	public void clear()
	{
		mItems.clear();
	}

	public void insertItem(int position, Object item)
	{
		mItems.add(position, item);
	}

	public void applyCustomSort(Comparator<Object> comparator)
	{
		Collections.sort(mItems, comparator);
	}

	/**
	 * The ids of the stories, in list order, comma separated.
	 */
	public String getItemsOrder()
	{
		StringBuilder sb = new StringBuilder();
		for (Object item : mItems)
			if (item instanceof Story)
				sb.append(sb.length() > 0 ? "," : "").append(((Story)item).Id);
		return sb.toString();
	}

	public int getCount()
	{
		return mItems.size();
	}

	public Object getItem(int position)
	{
		// Out of range gives null rather than throwing, so isEnabled and the handler can be called
		// with any position.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public boolean isEnabled(int position)
	{
		Object item = getItem(position);
		// The "no items" text row can never be clicked; any other row is enabled unless the
		// handler says otherwise.
		if (item instanceof ListActionItem && ((ListActionItem)item).Id.equals("ActionNoData"))
			return false;
		return mDataHandler == null || mDataHandler.isEnabled(item);
	}

	/**
	 * The handler's row, else a plain row for an action, an ad or a story.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object item = getItem(position);
		if (mDataHandler != null)
		{
			// A null view means the handler does not draw this item, and the plain rows below are
			// used.
			View view = mDataHandler.getView(item, mContext, position, convertView, parent);
			if (view != null)
				return view;
		}
		if (item instanceof AdvertisingCache.AdvertisingItem)
			return ((AdvertisingCache.AdvertisingItem)item).getView(mContext);
		if (item instanceof ListActionItem)
		{
			ListActionItem action = (ListActionItem)item;
			View view = mLayoutInflater.inflate(R.layout.list_action_item, null);
			((TextView)view.findViewById(R.id.action_label)).setText(action.Label);
			ImageView icon = (ImageView)view.findViewById(R.id.action_icon);
			if (action.IconResId != -1)
				icon.setImageResource(action.IconResId);
			else
				icon.setVisibility(View.GONE);
			return view;
		}
		// Any row that is not an ad or an action is taken to be a Story here.
		Story story = (Story)item;
		View view = mLayoutInflater.inflate(R.layout.story_item, null);
		((TextView)view.findViewById(R.id.title)).setText(story.getTitle());
		((TextView)view.findViewById(R.id.timestamp)).setText(story.isUndated() ? "" : Utils.formatTimeSince(mContext, System.currentTimeMillis(), story.getTimestampLong()));
		((TextView)view.findViewById(R.id.story_summary)).setText(story.getStoryText());
		return view;
	}

	/**
	 * The handler acts first; otherwise a story opens in the viewer, a photo in the image viewer.
	 */
	public void onItemClicked(Object item)
	{
		if (mDataHandler != null && mDataHandler.onItemClicked(item))
			return;
		if (item instanceof Story)
		{
			Story story = (Story)item;
			Intent intent = new Intent(mContext, story.isPhoto() ? ImageViewerActivity.class : ItemViewerActivity.class);
			intent.putExtra("BOOKMARKID", mBookmarkId);
			intent.putExtra("STORY_ID", story.Id);
			// The viewer receives the list order of the stories so it can page through them in the
			// same order.
			intent.putExtra("ITEMS_ORDER", getItemsOrder());
			mContext.startActivity(intent);
		}
	}

	/**
	 * The handler's menu, else the story menu. The activity keeps the item for the menu's choice.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		// Stored before the handler runs, so the choice reaches onMenuItemSelected with this item
		// whichever menu is built.
		if (mContext instanceof BaseActivity)
			((BaseActivity)mContext).setContextItem(this, item);
		if (mDataHandler != null && mDataHandler.onCreateContextMenu(menu, v, menuInfo, item))
			return;
		if (item instanceof Story)
		{
			((Activity)mContext).getMenuInflater().inflate(R.menu.story_context_menu, menu);
			menu.setHeaderTitle(((Story)item).getTitle());
			// Remove is shown only for a stock story that is not read-only.
			menu.findItem(R.id.remove_stock).setVisible(((Story)item).isStock() && !((Story)item).isReadonly());
		}
	}

	public boolean onMenuItemSelected(MenuItem menuItem, Object item)
	{
		if (mDataHandler != null && mDataHandler.onMenuItemSelected(menuItem, item))
			return true;
		if (menuItem.getItemId() == R.id.share_story && item instanceof Story)
		{
			Story story = (Story)item;
			Enclosure thumb = story.getThumbnail();
			// The title serves as both the chooser title and the subject; a missing thumbnail
			// passes an empty URL.
			Utils.ShareCustomStory(mContext, story.getTitle(), story.getTitle(), story.getStoryText(), story.Link, thumb != null ? thumb.getUrl() : "");
			return true;
		}
		return false;
	}

	public void onImageReady(final Enclosure enclosure)
	{
		initHandler();
		mHandler.post(new Runnable()
		{
			public void run()
			{
				View view = enclosure.imageView;
				// Clearing the listener detaches the enclosure from the view, so a later load does
				// not call back into a view now showing another row.
				enclosure.setImageReadyListener(null, null);
				// A recycled view shows another item by now.
				if (view instanceof ImageView && enclosure.getItemId().equals(view.getTag()))
					onImageReady((ImageView)view, enclosure.getBitmap());
			}
		});
	}

	/**
	 * A failed image leaves whatever the view already shows.
	 */
	public void onImageError(Enclosure enclosure, int errorCode)
	{
	}

	/**
	 * Subclasses override this to change how a loaded bitmap is put into its row.
	 */
	protected void onImageReady(ImageView iv, Bitmap bitmap)
	{
		iv.setImageBitmap(bitmap);
	}
}
