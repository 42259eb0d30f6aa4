/*
 * The main screen hosts a NavigatorLayoutBase and drives it through creation, resume, pause, state
 * saving and the back key. While the screen is resumed, a Handler runs mCheckStaleData every 15
 * seconds, and onPause removes it. getCurrentHandler resolves the channel shown in the content
 * pager, so BaseActivity can send dialogs and results to that channel's handler.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.NavigatorLayoutBase;

/**
 * The main screen: the channel navigator over the pager of channel pages.
 */
public class ContentListActivity extends BaseActivity
{
	/**
	 * In milliseconds: 15 seconds between ticks, and the first tick also waits one full interval
	 * after each resume.
	 */
	private static final long STALE_CHECK_INTERVAL = 15000;

	private NavigatorLayoutBase mNavigator;
	private Handler mHandler = new Handler();

	/**
	 * The periodic tick: the navigator rotates its modules, and stale channels are refreshed.
	 */
	private final Runnable mCheckStaleData = new Runnable()
	{
		public void run()
		{
			mNavigator.onHandleCheckStaleData();
			mNavigator.checkStaleData(ContentListActivity.this);
			// Reposts itself, so the ticks continue until onPause removes the callback.
			mHandler.postDelayed(this, STALE_CHECK_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_list);
		// CustomDataManager is set up before the navigator is created; getCurrentHandler later
		// reads handlers from it.
		CustomDataManager.getInstance().initialize();
		mNavigator = (NavigatorLayoutBase)findViewById(R.id.navigator);
		mNavigator.onCreate(savedInstanceState, false, null);
		mNavigator.setTopGroup(AppSettings.getInstance().getTopBookmark());
		if (savedInstanceState != null)
			mNavigator.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mNavigator.onResume();
		mHandler.postDelayed(mCheckStaleData, STALE_CHECK_INTERVAL);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops the ticks while the screen is hidden; onResume posts them again.
		mHandler.removeCallbacks(mCheckStaleData);
		mNavigator.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mNavigator.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes to the navigator first, and the activity handles it normally only when the
		// navigator does not consume it.
		if (keyCode == KeyEvent.KEYCODE_BACK && mNavigator.onBackKeyPressed())
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The handler of the channel on screen.
	 */
	@Override
	protected CustomDataManager.CustomDataHandler getCurrentHandler()
	{
		ContentViewGroup pager = (ContentViewGroup)findViewById(R.id.content_layout);
		if (pager.getAdapter() == null)
			return null;
		// The pager's bookmark is looked up again by Id in GroupDataCache, so a bookmark no longer
		// in the cache yields no handler.
		Bookmark bookmark = (Bookmark)pager.getAdapter().getItem(pager.getCurrentScreen());
		bookmark = bookmark == null ? null : GroupDataCache.getInstance().getBookmarkById(bookmark.Id);
		return bookmark == null ? null : CustomDataManager.getInstance().getHandler(bookmark.getAttribute());
	}
}
