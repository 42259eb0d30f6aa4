package com.handmark.mpp.data;

import android.content.Context;
import android.view.View;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.xad.XadView;
import com.handmark.xad.XadViewListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Hands out the ads shown between rows and in the screens' ad slots. Each ad keeps the listing
 * the ad server sent until it expires.
 */
public class AdvertisingCache
{
	private static final String TAG = "mpp:AdvertisingCache";
	private static final long AD_LIFETIME = 5 * 60 * 1000L;
	private static AdvertisingCache mInstance = null;

	public static synchronized AdvertisingCache getInstance()
	{
		if (mInstance == null)
			mInstance = new AdvertisingCache();
		return mInstance;
	}

	/**
	 * A new ad for the bookmark; placement tells the ad server where it shows.
	 */
	public AdvertisingItem getNextAd(String bookmarkId, int placement)
	{
		return new AdvertisingItem(bookmarkId, placement);
	}

	public class AdvertisingItem implements XadViewListener
	{
		private String mBookmarkId;
		private int mPlacement;
		private Object mListing = null;
		private long mReceivedAt = 0;

		AdvertisingItem(String bookmarkId, int placement)
		{
			mBookmarkId = bookmarkId;
			mPlacement = placement;
		}

		public boolean isExpired()
		{
			return mListing == null || System.currentTimeMillis() - mReceivedAt > AD_LIFETIME;
		}

		/**
		 * Drops the listing, so the next view asks for a new one for the bookmark.
		 */
		public void reset(String bookmarkId)
		{
			mBookmarkId = bookmarkId;
			mListing = null;
		}

		/**
		 * A view of the kept listing, or of a new one asked for with the bookmark's label, the
		 * country and, when known, the location.
		 */
		public View getView(Context context)
		{
			XadView view = new XadView(context);
			view.setBaseUrl(Configuration.getProperty("ad_server_url"));
			view.setListener(this);
			view.setTextFontColor(0xFFFFFFFF);
			view.setBackgroundColor(0xFF303030);
			if (!isExpired())
			{
				view.setListingContent(mListing);
				return view;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			Bookmark bookmark = mBookmarkId == null ? null : GroupDataCache.getInstance().getBookmarkById(mBookmarkId);
			params.put(XadView.KEYWORDS, bookmark != null ? bookmark.Label : "");
			params.put(XadView.COUNTRY, Locale.getDefault().getCountry());
			params.put("placement", String.valueOf(mPlacement));
			if (LocationUtils.isGeoLocationAvailable())
			{
				GeoLocation location = LocationUtils.getGeoLocation(context);
				params.put(XadView.LATITUDE, location.getLatitude());
				params.put(XadView.LONGITUDE, location.getLongitude());
			}
			view.requestNewAd(params, Configuration.getProperty("xad_partnerid"));
			return view;
		}

		public void onRequestAd(XadView view)
		{
		}

		public void onReceiveAd(XadView view)
		{
			mListing = view.getListingContent();
			mReceivedAt = System.currentTimeMillis();
		}

		public void onFailedToReceiveAd(XadView view, int errorCode, int httpCode)
		{
			Diagnostics.w(TAG, "no ad for " + mBookmarkId + ": " + httpCode);
		}
	}
}
