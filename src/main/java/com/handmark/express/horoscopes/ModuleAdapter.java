package com.handmark.express.horoscopes;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.handmark.gateway.modules.BaseModule;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;

/**
 * The gateway module of today's horoscopes: one sign a screen, drawn as the channel's rows are.
 * The channel's handler fetches the day; the module follows its bookmark through ItemsDataCache.
 */
public class ModuleAdapter extends BaseModule
{
	private static final String ATTRIBUTE = "[horoscopes]";

	private BookmarkItem mBookmarkItem = null;
	private ArrayList<Story> mSigns = new ArrayList<Story>();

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
		mName = context.getString(R.string.horoscopes);
		mDesc = mName;
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkWithAttribute(ATTRIBUTE);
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
	 * The day comes with the channel's refresh, never stale here.
	 */
	@Override
	public boolean isStale()
	{
		return false;
	}

	/**
	 * Takes the signs of the day; the birthday story (Id "0") stays on the channel.
	 */
	@Override
	public void update()
	{
		mSigns.clear();
		for (Story story : mBookmarkItem.getItems())
			if (!story.Id.equals("0"))
				mSigns.add(story);
		refreshViewItems();
		notifyDataSetChanged();
	}

	@Override
	protected int getCacheCount()
	{
		return mSigns.size();
	}

	@Override
	protected Object getCacheItem(int position)
	{
		return mSigns.get(position);
	}

	@Override
	protected View getCacheItemView(Object item)
	{
		View view = CustomDataManager.getInstance().getHandler(ATTRIBUTE).getView(item, mContext, 0, null, null);
		view.setBackgroundResource(R.drawable.background_horoscopes);
		return view;
	}

	/**
	 * Every sign of the day, one a row.
	 */
	@Override
	public View getDetailViewItem()
	{
		ScrollView scroll = new ScrollView(mContext);
		LinearLayout rows = new LinearLayout(mContext);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setBackgroundResource(R.drawable.background_horoscopes);
		for (Story story : mSigns)
			rows.addView(getCacheItemView(story));
		scroll.addView(rows);
		return scroll;
	}
}
