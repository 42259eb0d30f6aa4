/*
 * Shows a two-column channel guide: a left list of categories and a right list of channels, both
 * ChannelGuideAdapter instances inside the inflated container. resetGuide, run from setNavigator,
 * fills both lists and starts an MppBrowser on a new thread; when that browse finishes with call
 * id 304 its catalog is stored and the catalog's G000 children are appended to the left list on
 * the handler's thread. Clicking a bookmark with feeds opens its channel info through the
 * navigator, while clicking a left-list bookmark without feeds refills the right list.
 * setNavigator has to run before any click, since onItemClick calls the navigator.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppServerBase;

public class GatewayGuide extends LinearLayout implements AdapterView.OnItemClickListener {

	/**
	 * Static, so all instances share it. It stays null until a browse with call id 304 brings a
	 * catalog.
	 */
	private static GroupDataCache gCatalogCache = null;
	private LinearLayout mListsContainer = null;
	private LayoutInflater mLayoutInflater = null;
	private GatewayNavigator mNavigator = null; 
	/**
	 * Created along with the view, so the Runnables it posts run on the thread that built the
	 * view.
	 */
	private MyHandler mHandler = new MyHandler();
	
	public GatewayGuide(Context context) {
		this(context, null);
	}

	public GatewayGuide(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mLayoutInflater = LayoutInflater.from(context);
		// The inflated container must hold the two ListViews at child indexes 0 and 1, which the
		// rest of the class reads by index.
		mLayoutInflater.inflate(R.layout.gateway_guide, this, true);
		mListsContainer = (LinearLayout) this.findViewById(R.id.channel_lists_container);
	}
	
	public void setNavigator(GatewayNavigator navigator) {
		mNavigator = navigator;
		resetGuide();
	}
		
		
	public void resetGuide() {
		MppBrowser mb = new MppBrowser(mHandler, true);
		new Thread(mb).start();
		// The left list starts with only the MYLINEUP and CREATEDBYME rows; catalog categories are
		// appended when the browse completes.
		ListView firstList = (ListView)mListsContainer.getChildAt(0);
		ChannelGuideAdapter adapter = new ChannelGuideAdapter(this.getContext());
        adapter.setAllowCatleaf(false);
		firstList.setAdapter(adapter);
		firstList.setOnItemClickListener(this);
		firstList.setDivider(null);
		ListView secondList = (ListView)mListsContainer.getChildAt(1);
		// The right list starts with the G000 children from the shared GroupDataCache.
		ChannelGuideAdapter secondAdapter = new ChannelGuideAdapter(this.getContext(), GroupDataCache.getInstance(), "G000");
        secondAdapter.setAllowCatleaf(false);
		secondList.setAdapter(secondAdapter);
		secondList.setOnItemClickListener(this);
		secondList.setDivider(null);
	}

	// Handle selection...
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object tag = v.getTag();
		if (tag instanceof Bookmark) {
			Bookmark bItem = (Bookmark)tag;
            if (bItem.feedsExist()) {
                mNavigator.showChannelInfo(bItem);
            }
            else {
                // Only clicks in the left list change the right list; a right-list bookmark
                // without feeds does nothing.
                ListView firstList = (ListView)mListsContainer.getChildAt(0);
                ListView secondList = (ListView)mListsContainer.getChildAt(1);
                if (parent.equals(firstList)) {
                    if (bItem.Id.equals("MYLINEUP")) {
                        // Each branch clears first because updateAvailableItems appends; MYLINEUP
                        // lists G000 from the shared cache without catleafs.
                        ChannelGuideAdapter adapter = (ChannelGuideAdapter)secondList.getAdapter();
                        adapter.clear();
                        adapter.setAllowCatleaf(false);
                        adapter.updateAvailableItems(GroupDataCache.getInstance(), "G000");
                        adapter.notifyDataSetChanged();
                    }
                    else if (bItem.Id.equals("CREATEDBYME")) {
                        // CREATEDBYME leaves the right list empty.
                        ChannelGuideAdapter adapter = (ChannelGuideAdapter)secondList.getAdapter();
                        adapter.clear();
                        adapter.setAllowCatleaf(false);
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        ChannelGuideAdapter adapter = (ChannelGuideAdapter)secondList.getAdapter();
                        adapter.clear();
                        // Any other category lists its children from the catalog cache with
                        // catleafs allowed; the flag is set before updateAvailableItems because it
                        // only affects later fills.
                        adapter.setAllowCatleaf(true);
                        adapter.updateAvailableItems(gCatalogCache, bItem.Id);
                        adapter.notifyDataSetChanged();
                    }
                    
                   
                }
            }
        }
	}
	
	
	private class MyHandler extends Handler implements ISupportProgress {

		public void onAccountError(MppServerBase ps) { 
		}

		public void onStartProgress(MppServerBase ps) {	
		}

		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			switch (ps.getCallId()) {
			case 304:
				{
					gCatalogCache = ((MppBrowser)ps).getCatalogCache();
					// A failed browse with no catalog from an earlier one leaves nothing to list.
					if (gCatalogCache == null)
						break;
					// The adapter change and notifyDataSetChanged go through a posted Runnable so
					// they run on the handler's thread.
					post(new Runnable() {
						public void run() {
							ListView lv = (ListView)mListsContainer.getChildAt(0);
							ChannelGuideAdapter adapter = (ChannelGuideAdapter)lv.getAdapter();
							adapter.updateAvailableItems(gCatalogCache, "G000");
							adapter.notifyDataSetChanged();							
						}
					});
				}
				break;
			}
		}

		public void onCommandCompleted(ISupportSupercall sc) {
		}

		public void onCommandError(ISupportSupercall sc) {
		}
		
	}

}
