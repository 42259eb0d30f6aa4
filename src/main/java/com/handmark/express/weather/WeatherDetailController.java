/*
 * Shows one weather location story as a scrollable list of segments and shows weather alerts in a
 * popup dialog. onCreate reads the viewer type, bookmark id, story id and start position from the
 * launching intent. It then finds the story through ItemsDataCache and binds a
 * WeatherDetailAdapter to the segment list. It finishes the activity when an id is missing, the
 * parsed content is null or the content is not a LocationItem. The alert dialog is built in
 * onCreateDialog and refilled in onPrepareDialog from the adapter's clicked alert, so mAdapter
 * must already be set when either runs.
 */
package com.handmark.express.weather;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.express.data.weather.LocationAlert;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

public class WeatherDetailController extends BaseActivityController {
	private final String TAG = "express:" + WeatherDetailController.class.getSimpleName();
	
	/**
	 * The intent carries a constant's ordinal under EXTRA_TYPE, so the order of these constants is
	 * part of that contract and reordering them changes what a stored extra means.
	 */
	public enum ViewerType { Current, Detail, Day, Marine, Alert };

    public final static String EXTRA_TYPE = "type";
    public final static String EXTRA_POSITION = "position" ;
    
    private WeatherDetailAdapter mAdapter;
    private ViewerType mType;
    private int mPosition = 0;
    private Story mStory;

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        Diagnostics.v(TAG, "onCreate");

        
        Intent intent = activity.getIntent();
        if (intent != null) {
            // A missing extra falls back to Detail; a present value must be a valid ordinal (0 to
            // 4), or values()[i] throws ArrayIndexOutOfBoundsException.
            int i = intent.getIntExtra(EXTRA_TYPE, ViewerType.Detail.ordinal());
            mType = ViewerType.values()[i];
        }
        else {
            Diagnostics.e(TAG, "no intent available for Controller");
        	return;
        }

        String bookmarkItemId = intent.getStringExtra("BOOKMARKID");
        String locationStoryId = intent.getStringExtra("STORY_ID");
        // Defaults to the first row; used only as the list's initial selection.
        mPosition = intent.getIntExtra(EXTRA_POSITION, 0);
        
        // Both ids are needed to find the story, so the screen closes when either is missing.
        if (bookmarkItemId == null || locationStoryId == null) {
        	Diagnostics.e(TAG, "empty bookmarkItemId or storyId");
        	activity.finish();
        	return;
        }

        BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkItemId);
        mStory = bookmarkItem.getItem(locationStoryId);
    	// The adapter is created before the content checks, using the viewer type read above.
    	mAdapter = new WeatherDetailAdapter(activity, mType, mStory);
        Object parsedContent = mStory.getParsedContent();
        if (parsedContent == null) {
    		Diagnostics.e(TAG, "empty parsedContent for "+mStory);
        	activity.finish();
        	return;
        }
        if (parsedContent instanceof LocationItem) {
        	// A full view is reported on opening and again each time the alert dialog is prepared.
        	mStory.reportFullStoryView();
            ListView listview = (ListView) activity.findViewById(R.id.wea_segment_listview);
            if (listview != null) {
                listview.setAdapter(mAdapter);
                // Scrolls the list so the row at the requested position is shown first.
                listview.setSelection(mPosition);
            }

        }
        else {
			Diagnostics.e(TAG, "wrong parsed content type for this handler "+parsedContent);
            activity.finish();
        }

        activity.setShowAdsTop(AppSettings.getInstance().ads_show_top_fixed());
        activity.setShowAdsBottom(AppSettings.getInstance().ads_show_bottom());
        activity.setAdsPlacement(0);

    }
    
    @Override
    public boolean onIsNavButtonEnabled(int buttonId, View contentview) {
    	// Only the home button is enabled; share, refresh and any other id return false.
    	if (buttonId == R.id.nav_home)
    		return true;
    	if (buttonId == R.id.nav_share)
    		return false;
    	if (buttonId == R.id.nav_refresh)
    		return false;
    	return false;
    }
    
    /**
     * Dialog id handled by both onCreateDialog and onPrepareDialog; for any other id they return
     * null and false.
     */
    static final int DLG_WEATHER_ALERT_ID = 9007; 

    @Override
    public Dialog onCreateDialog(int id) {
        Diagnostics.v(TAG, "onCreateDialog");
    	Dialog dlg = null;
    	if (id == DLG_WEATHER_ALERT_ID) {
    		Context context = this.getContext();
    		dlg = new Dialog(context);
            // Inflated with no parent, so its size comes from the FILL_PARENT params given to
            // addContentView.
            ScrollView layout = (ScrollView) LayoutInflater.from(context).inflate(R.layout.weather_alert_dialog, null);
            dlg.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            dlg.setCanceledOnTouchOutside(true);
            // Filled here and again in onPrepareDialog, so a reused dialog shows the most recently
            // clicked alert.
            populateAlertDialog(dlg, mAdapter.getClickedAlert());
    	}
    	return dlg;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dlg) {
        Diagnostics.v(TAG, "onPrepareDialog");
    	boolean ret = false;
    	if (id == DLG_WEATHER_ALERT_ID) {
        	mStory.reportFullStoryView();
            populateAlertDialog(dlg, mAdapter.getClickedAlert());
        	ret = true;
    	}
    	return ret;
    }
    
    private void populateAlertDialog(Dialog dlg, LocationAlert alert) {
    	
    	// With no alert the views keep whatever text they had before.
    	if (alert == null) {
    		Diagnostics.e(TAG, "alert unset in populateAlertDialog");
    		return;
    	}
    	
    	TextView titleText = (TextView)dlg.findViewById(R.id.wea_alert_title);
    	titleText.setText(alert.Title);

    	TextView originationText = (TextView)dlg.findViewById(R.id.wea_alert_origination);
    	originationText.setText(alert.IssuingOffice);

    	Resources res = getContext().getResources();
    	
    	StringBuilder sb = new StringBuilder();
    	
    	TextView issuedText = (TextView)dlg.findViewById(R.id.wea_alert_issued);
    	// Builds label, colon, space and issue time, the same pattern used for the expiry line
    	// below.
    	sb.append(res.getString(R.string.issued)).append(":").append(" ").append(alert.IssueTime);
    	issuedText.setText(sb.toString());
    	
    	// Empties the builder so it can be reused for the expiry line.
    	sb.setLength(0);
    	TextView expiresText = (TextView)dlg.findViewById(R.id.wea_alert_expires);
    	sb.append(res.getString(R.string.expires)).append(":").append(" ").append(alert.ExpirationTime);
    	expiresText.setText(sb.toString());
    	
    	TextView descText = (TextView)dlg.findViewById(R.id.wea_alert_description);
    	// The chunks of an earlier long description follow descText; they are removed first.
    	ViewGroup descParent = (ViewGroup)descText.getParent();
    	int firstChunk = descParent.indexOfChild(descText) + 1;
    	// removeViews takes a start and a count; when descText is the last child the count is 0
    	// and nothing is removed.
    	descParent.removeViews(firstChunk, descParent.getChildCount() - firstChunk);
    	// A description of up to 3000 characters fits in the layout's own TextView.
    	if (alert.Description.length() <= 3000) {
    		descText.setText(alert.Description);
    	} else {
    		// Cleared so text from an earlier, shorter alert does not stay above the new chunks.
    		descText.setText("");
    		// long descriptions are split into chunks of 3000 characters, one TextView each
    		int num_desc = (alert.Description.length() + 2999)/3000;
    		LinearLayout container = (LinearLayout)dlg.findViewById(R.id.alert_container);
    		// Without the container, a long description shows no text at all.
    		if (container != null) {
    			for (int i = 0; i < num_desc; i++) {
    				int substringEnding = (i + 1) * 3000;
    				// Only the last chunk can run past the end, so its end is cut to the string
    				// length.
    				if (substringEnding > alert.Description.length()) {
    					substringEnding = alert.Description.length();
    				}
    				String desc = alert.Description.substring(((i * 3000)), (substringEnding));
    				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
    						LinearLayout.LayoutParams.WRAP_CONTENT,
    						LinearLayout.LayoutParams.WRAP_CONTENT);
    				TextView tv = new TextView(this.getContext());
    				tv.setLayoutParams(lparams);
    				tv.setTextColor(getResources().getColor(R.color.white));
    				tv.setText(desc);
    				container.addView(tv);
    			}
    		}
    	}
    	// The dialog title is the same for every alert.
    	dlg.setTitle(res.getString(R.string.alert));
    }


	@Override
	public String getBookmarkId() {
		return mStory.Bookmark;
	}
}
