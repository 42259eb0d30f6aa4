/*
 * Common base of the app's screens. setContentView nests each screen's layout in base_activity's
 * base_content frame, and the rest of the class finds the shared ad slots, progress indicator and
 * nav bar in that frame by id. Subclasses supply a controller, a current item view and a channel
 * handler; dialogs try these three in that order, and context menus go to a BaseItemsAdapter. The
 * ad slots are filled on every resume from the flags and placement set beforehand, and the item
 * and image caches are saved on every pause.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ItemView;

/**
 * Base of the app's screens. Its layout wraps the screen's own between the top and bottom ad
 * slots, with a progress spinner over it. Dialogs, menus and activity results go to the screen's
 * controller, its current item view or its channel's handler, in that order.
 */
public abstract class BaseActivity extends Activity implements ISupportProgress
{
	/**
	 * Set by subclasses such as GenericActivity; while it is null, every nav button is off and
	 * dialogs go straight to the item view.
	 */
	protected BaseActivityController mController = null;

	/**
	 * The adapter and item recorded by setContextItem, read back when a context menu choice
	 * arrives.
	 */
	private BaseItemsAdapter mContextAdapter = null;
	private Object mContextItem = null;
	/**
	 * Read only in showAds, so a change takes effect at the next onResume.
	 */
	private boolean mShowAdsTop = false;
	private boolean mShowAdsBottom = false;
	private int mAdsPlacement = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set again in onResume so that Configuration points to whichever activity is in front.
		Configuration.setActivityContext(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Configuration.setActivityContext(this);
		showAds();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cached items and images are written out at each pause, because Android may end the
		// process once the activity is in the background.
		ItemsDataCache.SaveToCache();
		EnclosureImageCache.SaveToCache();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The screen's own layout never becomes the content view directly; it is inflated into
		// base_content, so every screen keeps the shared frame and ids such as base_progress and
		// nav_bar.
		super.setContentView(R.layout.base_activity);
		LayoutInflater.from(this).inflate(layoutResID, (ViewGroup)findViewById(R.id.base_content), true);
	}

	/**
	 * The channel handler of what the screen shows, if any.
	 */
	protected CustomDataManager.CustomDataHandler getCurrentHandler()
	{
		return null;
	}

	protected ItemView getCurrentItemView()
	{
		return null;
	}

	/**
	 * Every id here is looked up and used directly, so the content layout must contain all seven.
	 */
	private static final int[] NAV_BUTTONS = {R.id.nav_home, R.id.nav_share, R.id.nav_save, R.id.nav_refresh, R.id.nav_search, R.id.nav_favorites, R.id.nav_preferences};

	private final View.OnClickListener mOnClickNav = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			onClickNavButton(v.getId());
		}
	};

	/**
	 * Shows the nav buttons that are enabled now, and the bar when any is.
	 */
	public void updateNavBar()
	{
		// any ends true when at least one button is enabled: with only nav_home enabled the bar
		// shows that one button, and with none enabled the bar is hidden.
		boolean any = false;
		for (int id : NAV_BUTTONS)
		{
			boolean enabled = isNavButtonEnabled(id);
			View button = findViewById(id);
			button.setVisibility(enabled ? View.VISIBLE : View.GONE);
			// The listener is reattached on each call; one shared instance routes every button to
			// onClickNavButton by its view id.
			button.setOnClickListener(mOnClickNav);
			any |= enabled;
		}
		findViewById(R.id.nav_bar).setVisibility(any ? View.VISIBLE : View.GONE);
	}

	protected boolean isNavButtonEnabled(int navButtonId)
	{
		// Asks the controller, passing it the content frame; with no controller every button is
		// off, so the bar hides.
		return mController != null && mController.onIsNavButtonEnabled(navButtonId, findViewById(R.id.base_content));
	}

	/**
	 * Home goes back to the main screen.
	 */
	protected void onClickNavButton(int navButtonId)
	{
		if (navButtonId == R.id.nav_home)
		{
			Intent intent = new Intent(this, ContentListActivity.class);
			// CLEAR_TOP drops the screens above an existing main screen instead of stacking a new
			// one, and finish removes this screen as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	public void setShowAdsTop(boolean show)
	{
		mShowAdsTop = show;
	}

	public void setShowAdsBottom(boolean show)
	{
		mShowAdsBottom = show;
	}

	/**
	 * Tells the ad server where the slots' ads show.
	 */
	public void setAdsPlacement(int placement)
	{
		mAdsPlacement = placement;
	}

	/**
	 * Fills the ad slots that the screen asked for, each with a listing ad.
	 */
	private void showAds()
	{
		// Ads are requested for the controller's bookmark, or with a null id when there is no
		// controller.
		String bookmarkId = mController != null ? mController.getBookmarkId() : null;
		showAd((FrameLayout)findViewById(R.id.ad_top), mShowAdsTop, bookmarkId);
		showAd((FrameLayout)findViewById(R.id.ad_bottom), mShowAdsBottom, bookmarkId);
	}

	private void showAd(FrameLayout slot, boolean show, String bookmarkId)
	{
		// Returns when the slot already matches: a filled slot asked to show keeps its ad, and an
		// empty slot asked to hide stays empty, so a resume does not fetch a new ad each time.
		if (slot == null || (slot.getChildCount() > 0) == show)
			return;
		// Reached only when adding or removing an ad, so clearing first leaves at most one ad in
		// the slot.
		slot.removeAllViews();
		if (show)
			slot.addView(AdvertisingCache.getInstance().getNextAd(bookmarkId, mAdsPlacement).getView(this));
		slot.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showProgress()
	{
		// runOnUiThread lets this be called from any thread; on the UI thread it runs at once.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				findViewById(R.id.base_progress).setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideProgress()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				findViewById(R.id.base_progress).setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The first non-null dialog from the controller, then the item view, then the handler
		// wins; if all three return null, the id is left unhandled.
		Dialog dialog = null;
		if (mController != null)
			dialog = mController.onCreateDialog(id);
		if (dialog == null && getCurrentItemView() != null)
			dialog = getCurrentItemView().onCreateDialog(id);
		if (dialog == null && getCurrentHandler() != null)
			dialog = getCurrentHandler().onCreateDialog(this, id);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// A true result means that level handled the dialog; the handler is asked last and its
		// result is not checked.
		if (mController != null && mController.onPrepareDialog(id, dialog))
			return;
		if (getCurrentItemView() != null && getCurrentItemView().onPrepareDialog(id, dialog))
			return;
		if (getCurrentHandler() != null)
			getCurrentHandler().onPrepareDialog(id, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the channel handler receives activity results; the controller and item view are not
		// asked.
		if (getCurrentHandler() != null)
			getCurrentHandler().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Kept by BaseItemsAdapter for the choice made in its context menu.
	 */
	public void setContextItem(BaseItemsAdapter adapter, Object item)
	{
		mContextAdapter = adapter;
		mContextItem = item;
	}

	/**
	 * A list row's menu, unless a view inside the row (a story tile) has made the menu for its item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// menu.size() == 0 means no view inside the row has filled the menu yet, so a tile's own
		// menu takes precedence; the row's item is found from the AdapterContextMenuInfo position.
		if (menu.size() == 0 && v instanceof ListView && ((ListView)v).getAdapter() instanceof BaseItemsAdapter)
		{
			BaseItemsAdapter adapter = (BaseItemsAdapter)((ListView)v).getAdapter();
			adapter.onCreateContextMenu(menu, v, menuInfo, adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Pairs the choice with the item stored by setContextItem, not with anything in the menu
		// item itself.
		if (mContextAdapter != null && mContextAdapter.onMenuItemSelected(item, mContextItem))
			return true;
		return super.onContextItemSelected(item);
	}

	public void onStartProgress(MppServerBase ps)
	{
		showProgress();
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		hideProgress();
		// Progress hides for every completion code; only NETWORK_UNAVAILABLE also shows the toast,
		// posted to the UI thread.
		if (completionCode == MppServerBase.NETWORK_UNAVAILABLE)
			runOnUiThread(Utils.getNetworkUnavailableToast(this));
	}

	/**
	 * No-op callbacks that subclasses override as they need.
	 */
	public void onCommandCompleted(ISupportSupercall sc)
	{
	}

	public void onCommandError(ISupportSupercall sc)
	{
	}

	public void onAccountError(MppServerBase ps)
	{
	}
}
