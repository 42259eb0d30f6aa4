/*
 * A swipeable viewer of one bookmark's items. onCreate reads the bookmark, the starting story, the
 * order and an optional adapter class from intent extras, picks the channel handler by the
 * bookmark's attribute, builds the page adapter and scrolls the ContentViewGroup pager to the
 * starting page. Each finished scroll calls onPageShown, which lets the visible ItemView set the
 * background, the button bar and the nav buttons. Nav clicks, dialogs and saved state then go to
 * that same page.
 */
package com.handmark.mpp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoryItemView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pages through the items of a bookmark, one ItemView each: the adapter named by CUSTOMADAPTER
 * makes the pages, else the channel's handler makes each story's detail view, else the plain
 * story view does.
 */
public class ItemViewerActivity extends BaseActivity
{
	private static final String TAG = "mpp:ItemViewerActivity";

	private String mBookmarkId;
	/**
	 * Either an instance of the CUSTOMADAPTER class or a StoryPages.
	 */
	private BaseAdapter mPages;
	private ContentViewGroup mPager;
	/**
	 * Null when the bookmark is not in GroupDataCache; every page then falls back to
	 * StoryItemView.
	 */
	private CustomDataManager.CustomDataHandler mDataHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_viewer);
		Intent intent = getIntent();
		mBookmarkId = intent.getStringExtra("BOOKMARKID");
		String storyId = intent.getStringExtra("STORY_ID");
		String itemsOrder = intent.getStringExtra("ITEMS_ORDER");
		String customAdapter = intent.getStringExtra("CUSTOMADAPTER");
		Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
		if (bookmark != null)
			mDataHandler = CustomDataManager.getInstance().getHandler(bookmark.getAttribute());

		int position = 0;
		if (customAdapter != null)
		{
			try
			{
				// The class needs a public constructor taking (Context, String, String), which
				// receives the bookmark id and ITEMS_ORDER; any failure is logged and the screen
				// closes.
				mPages = (BaseAdapter)Class.forName(customAdapter).getConstructor(Context.class, String.class, String.class).newInstance(this, mBookmarkId, itemsOrder);
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
				finish();
				return;
			}
		}
		else
		{
			StoryPages pages = new StoryPages(mBookmarkId, itemsOrder);
			// An unknown or null story id gives -1, which is clamped to the first page.
			position = Math.max(0, pages.indexOf(storyId));
			mPages = pages;
		}
		// The start page is chosen in this order: saved position, then ITEMPOSITION, then the
		// story's index, then 0. For example, a story at index 4 with ITEMPOSITION 2 opens page 2,
		// and a saved position of 5 opens page 5 unless restoreState is false.
		position = intent.getIntExtra("ITEMPOSITION", position);
		if (savedInstanceState != null && intent.getBooleanExtra("restoreState", true))
			position = savedInstanceState.getInt("position", position);

		mPager = (ContentViewGroup)findViewById(R.id.item_pager);
		// Every page holds views of the same ids, so the activity restoring view state by id would
		// give each page the last one's; the page restores its own state from the Bundle below.
		mPager.setSaveFromParentEnabled(false);
		// Only finished scrolls are acted on; layout clicks do nothing.
		mPager.setViewChangeListener(new ContentViewGroup.ViewChangeListener()
		{
			public void onLayoutClicked()
			{
			}

			public void onFinishedScroll(View v)
			{
				onPageShown();
			}
		});
		mPager.setAdapter(mPages);
		mPager.scrollToScreen(position);
		// The page's own state is restored after the scroll, so it reaches the page now on screen,
		// the same page whose state onSaveInstanceState saved.
		if (savedInstanceState != null && getCurrentItemView() != null)
			getCurrentItemView().onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The stories of the bookmark in ITEMS_ORDER, each page made by the handler or the story view.
	 */
	private class StoryPages extends BaseItemsAdapter
	{
		StoryPages(String bookmarkId, String itemsOrder)
		{
			// Loads the bookmark's items into mItems; only the Story entries among them are kept
			// below.
			super(ItemViewerActivity.this, bookmarkId, null, 0);
			super.updateAvailableItems(false, false);
			ArrayList<Object> stories = new ArrayList<Object>();
			for (Object item : mItems)
				if (item instanceof Story)
					stories.add(item);
			// ITEMS_ORDER is a comma-separated list of story Ids: stories not in it are dropped,
			// and the rest follow its order. For example, "b,a" over stories a, b, c removes c and
			// then sorts to b, a.
			if (itemsOrder != null && itemsOrder.length() > 0)
			{
				final java.util.List<String> order = Arrays.asList(itemsOrder.split(","));
				// Walks backwards so that removing index i does not shift entries still to be
				// checked.
				for (int i = stories.size() - 1; i >= 0; i--)
					if (!order.contains(((Story)stories.get(i)).Id))
						stories.remove(i);
				java.util.Collections.sort(stories, new java.util.Comparator<Object>()
				{
					public int compare(Object o1, Object o2)
					{
						// Both indexes are non-negative here, because unlisted stories were
						// already removed.
						return order.indexOf(((Story)o1).Id) - order.indexOf(((Story)o2).Id);
					}
				});
			}
			// Replaces mItems' contents with the filtered, ordered stories; indexOf and getView
			// read them from there.
			mItems.clear();
			mItems.addAll(stories);
		}

		/**
		 * A linear search by Id over the pages, returning -1 when the Id is absent.
		 */
		int indexOf(String storyId)
		{
			for (int i = 0; i < mItems.size(); i++)
				if (((Story)mItems.get(i)).Id.equals(storyId))
					return i;
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Story story = (Story)getItem(position);
			// The handler may return null for a story it has no detail view for; convertView is
			// passed to it, but the fallback always creates a new StoryItemView.
			View view = mDataHandler != null ? mDataHandler.getDetailView(story, ItemViewerActivity.this, convertView) : null;
			if (view == null)
				view = new StoryItemView(ItemViewerActivity.this);
			((ItemView)view).initialize(mBookmarkId, story.Id, position, getCount());
			return view;
		}
	}

	/**
	 * The page on screen sets the background and the button bar.
	 */
	private void onPageShown()
	{
		ItemView view = getCurrentItemView();
		FrameLayout bar = (FrameLayout)findViewById(R.id.button_bar_content);
		// The bar is emptied first so that the previous page's buttons do not linger, even when
		// the new page has none.
		bar.removeAllViews();
		if (view != null)
		{
			// A resource id of 0 or below means the page keeps the current background, or shows no
			// bar.
			if (view.getBackgroundResourceId() > 0)
				findViewById(R.id.item_detail_rlayout).setBackgroundResource(view.getBackgroundResourceId());
			if (view.getButtonBarContentId() > 0)
				view.updateButtonBarButtons(LayoutInflater.from(this).inflate(view.getButtonBarContentId(), bar, true));
			view.onFinishedScroll();
		}
		// The nav buttons are recomputed for the page that has just come into view.
		updateNavBar();
	}

	@Override
	protected ItemView getCurrentItemView()
	{
		if (mPager == null)
			return null;
		// The child at the current screen index is taken as the page on screen.
		View view = mPager.getChildAt(mPager.getCurrentScreen());
		return view instanceof ItemView ? (ItemView)view : null;
	}

	@Override
	protected CustomDataManager.CustomDataHandler getCurrentHandler()
	{
		return mDataHandler;
	}

	@Override
	protected boolean isNavButtonEnabled(int navButtonId)
	{
		ItemView view = getCurrentItemView();
		// Here the page decides, not a controller; with no page on screen every button is hidden.
		return view != null && view.isNavButtonEnabled(navButtonId);
	}

	@Override
	protected void onClickNavButton(int navButtonId)
	{
		// Home keeps the base behaviour; every other button is left to the page.
		if (navButtonId == R.id.nav_home)
			super.onClickNavButton(navButtonId);
		else if (getCurrentItemView() != null)
			getCurrentItemView().onClickNavButton(navButtonId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the page index that onCreate reads back under the same "position" key.
		outState.putInt("position", mPager.getCurrentScreen());
		if (getCurrentItemView() != null)
			getCurrentItemView().onSaveInstanceState(outState);
	}

	/**
	 * A story opened from a push message goes back to the app's start.
	 */
	@Override
	public void onBackPressed()
	{
		// AccountSetup is started before the normal back handling finishes this activity.
		if (getIntent().getBooleanExtra("FROMPUSHMESSAGE", false))
			startActivity(new Intent(this, AccountSetup.class));
		super.onBackPressed();
	}
}
