/*
 * Feeds the gateway's module strip with the quotes of the bookmark that carries the "[stock]"
 * attribute. initialize looks that bookmark up, and only when it exists does it enable the module,
 * register an observer on ItemsDataCache and load the quotes. Each later notification from that
 * cache reruns update, which reloads the item list, orders it by story Id and has the base class
 * rebuild its cells. The base class reads the list through getCacheCount, getCacheItem and
 * getCacheItemView, and the detail view stacks the same cell views inside a scroll view.
 */
package com.handmark.express.stocks;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.gateway.modules.BaseModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The gateway module of the stock watch list: one quote a screen. The channel's handler keeps the
 * quotes fresh; the module follows its bookmark through ItemsDataCache.
 */
public class ModuleAdapter extends BaseModule
{
	private BookmarkItem mBookmarkItem = null;
	private ArrayList<Story> mStocks = new ArrayList<Story>();

	/**
	 * Registered with ItemsDataCache in initialize, so each change notification from that cache
	 * reruns update in full.
	 */
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			update();
		}
	};

	@Override
	public void initialize(Context context, ModuleCallback callback)
	{
		mContext = context;
		mCallback = callback;
		mName = context.getString(R.string.stocks);
		mDesc = mName;
		// With no bookmark carrying the attribute, the module stays neither enabled nor
		// configured, no observer is registered and mStocks stays empty, so the strip gets zero
		// cells.
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkWithAttribute("[stock]");
		if (bookmark != null)
		{
			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmark.Id);
			mEnabled = true;
			mConfigured = true;
			ItemsDataCache.getInstance().registerObserver(mObserver);
			update();
		}
	}

	/**
	 * The quotes come with the channel's refresh, never stale here.
	 */
	@Override
	public boolean isStale()
	{
		return false;
	}

	/**
	 * Takes the stocks of the watch list, in the list's order.
	 */
	@Override
	public void update()
	{
		// Collections.sort orders the list object that getItems returned, in place, by story Id
		// through its compareTo, not by the watch list's own order.
		mStocks = mBookmarkItem.getItems();
		Collections.sort(mStocks, new Comparator<Story>()
		{
			public int compare(Story a, Story b)
			{
				return a.Id.compareTo(b.Id);
			}
		});
		// Cells are rebuilt from the new mStocks first, then listeners are told the data changed.
		refreshViewItems();
		notifyDataSetChanged();
	}

	@Override
	protected int getCacheCount()
	{
		return mStocks.size();
	}

	@Override
	protected Object getCacheItem(int position)
	{
		return mStocks.get(position);
	}

	@Override
	protected View getCacheItemView(Object item)
	{
		Story story = (Story)item;
		// A new view is inflated with no parent on each call, so one story can appear both in the
		// strip and in the detail view.
		View view = LayoutInflater.from(mContext).inflate(R.layout.stock_module_item, null);
		((TextView)view.findViewById(R.id.module_stock_name)).setText(story.getCompanyName());
		((TextView)view.findViewById(R.id.module_stock_price)).setText(story.getPrice());
		((TextView)view.findViewById(R.id.module_stock_change)).setText(story.getChange());
		return view;
	}

	/**
	 * Every quote of the watch list, one a row.
	 */
	@Override
	public View getDetailViewItem()
	{
		// All rows are built at once rather than through an adapter, each by getCacheItemView, so
		// a watch list of n stocks inflates n layouts every time the detail opens.
		ScrollView scroll = new ScrollView(mContext);
		LinearLayout rows = new LinearLayout(mContext);
		rows.setOrientation(LinearLayout.VERTICAL);
		for (Story story : mStocks)
			rows.addView(getCacheItemView(story));
		scroll.addView(rows);
		return scroll;
	}
}
