/*
 * Holds the weather data for one location. It has public address and radar fields, plus separate
 * lists of current conditions, day-of-week forecasts, details, marine items, watches and warnings.
 * Each list stays null until its first add, so every count getter returns 0 and every index getter
 * returns null for a list that was never filled. The summary getters for description, image,
 * temperature and comfort read only the first current-conditions entry. Static helpers build image
 * URLs from a configured base, and map day numbers, day segments and clock times to string and
 * drawable resources.
 */
package com.handmark.express.data.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;

public class LocationItem {
	private static final String TAG = "LocationItem";
	
	public String City = "";
	public String State = "";
	public String PostalCode = "";
	public String Country = "";
	public String LocalTimeAtUpdate = "";
	public boolean RadarImageAvailable = false;
	public Bitmap RadarImage = null;
	
	private String mItemId = "";
	private ArrayList<LocationAlert> mWatches = null;
	private ArrayList<LocationAlert> mWarnings = null;
	private ArrayList<MarineItem> mMarineItems = null;
	private ArrayList<DetailItem> mDetailItems = null;
	private ArrayList<CurrentItem> mCurrentItems = null;
	private ArrayList<DayOfWeekItem> mDowItems = null;
	
	public LocationItem(String itemId) {
		mItemId = itemId;
	}
	
	/**
	 * The URL is the base, then a density folder, then a size folder, then the name plus ".png".
	 * For example, name "12", large and high density give base + "hires/large/12.png". No
	 * separator is added after the configured base.
	 */
	public static String getImageUrl(String imageName, boolean large) {
		StringBuilder sb = new StringBuilder();
		boolean isHighDensity = Utils.isHighDensity();
		
		sb.append(Configuration.getProperty("weather_image_base_url"));
		sb.append(isHighDensity ? "hires/" : "lowres/");
		sb.append(large ? "large/" : "small/");
		sb.append(imageName).append(".png");
		
		return sb.toString();
	}
	
	/**
	 * Converts the number to its decimal text first, so 7 is looked up as "7".
	 */
	public static String getImageUrl(int image, boolean large) {
		return getImageUrl(Integer.toString(image), large);
	}
	
	/**
	 * Values 0 to 6 map to Sunday through Saturday abbreviations. Any other value, or an exception
	 * while reading resources, gives "", and the exception is logged.
	 */
	public static String getDOWAbbrev(Context context, String sDay) {
		int day = Utils.ParseInteger(sDay);
		try {
			Resources res = context.getResources();
			switch (day) {
			case 0: return res.getString(R.string.sunday_abbr);
			case 1: return res.getString(R.string.monday_abbr);
			case 2: return res.getString(R.string.tuesday_abbr);
			case 3: return res.getString(R.string.wednesday_abbr);
			case 4: return res.getString(R.string.thursday_abbr);
			case 5: return res.getString(R.string.friday_abbr);
			case 6: return res.getString(R.string.saturday_abbr);
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, "getDOWAbbrev error for " + sDay);
		}
		return "";
	}
	
	/**
	 * Only exact "0", "1" and "2" pick morning, noon and evening, and every other string gets
	 * night. A null segment throws, because equals is called on it.
	 */
	public static int getBackgroundIdByDaySegment(String daySegment) {
		
		return daySegment.equals("0") ? R.drawable.wea_detail_background_morning : 
			(daySegment.equals("1") ? R.drawable.wea_detail_background_noon:
				(daySegment.equals("2") ? R.drawable.wea_detail_background_evening: R.drawable.wea_detail_background_night));
		
		
	}

	public static int getBackgroundIdByTime(String time) {
		
		if (time == null || time.length() == 0)
			return R.drawable.wea_detail_background_noon;
		
		int pos = time.indexOf(":");
		if (pos == -1 )
			return R.drawable.wea_detail_background_noon;
				
		// Only the part before the first colon is parsed. Text that is not a number there, such as
		// ":30" or "ab:10", throws NumberFormatException, which is not caught here.
		int hour = Integer.parseInt(time.substring(0, pos));
		
		// 6 to 11 is morning, 12 to 16 noon and 17 to 23 evening. Hours 0 to 5 and out-of-range
		// values get night. For example, "14:30" gives noon and "03:10" gives night.
		return (hour > 5 && hour <= 11 ? R.drawable.wea_detail_background_morning : 
			(hour > 11 && hour <= 16 ? R.drawable.wea_detail_background_noon : 
				(hour > 16 && hour <= 23 ? R.drawable.wea_detail_background_evening : R.drawable.wea_detail_background_night)));
	}

	/**
	 * Reports only the flag, without checking whether RadarImage has been set.
	 */
	public boolean isRadarImageAvailable() {		
		return RadarImageAvailable;
	}
	
	public String getId() {
		return mItemId;
	}
	
	public String getLocation() {
//		First choice: Display the CityName, StateAbbrev OR CityName, CountryName if these exist
//		Second choice: Display the CityName (with PostalCode if it exists)
//		Third choice: Display the item id if CityName doesn't exist
		
		StringBuilder sb = new StringBuilder();
		// The fields are assumed non-null, since length() is called on them. For example, City
		// "Austin", State "" and Country "USA" give "Austin, USA". An empty City always falls back
		// to the item id, even when other fields are set.
		if (City.length() > 0 && State.length() > 0) {
			sb.append(City);
			sb.append(",");
			sb.append(" ");
			sb.append(State);
		} else if (City.length() > 0 && Country.length() > 0) {
			sb.append(City);
			sb.append(",");
			sb.append(" ");
			sb.append(Country);
		} else if (City.length() > 0) {
			sb.append(City);
			if (PostalCode.length() > 0) {
				sb.append(",");
				sb.append(" ");
				sb.append(PostalCode);
			}
		} else {
			sb.append(mItemId);
		}
		
		return sb.toString();
	}
	
	public String getDescription() {
		String description = "";
		if (mCurrentItems != null) {
			// A list exists only after addCurrent has added to it, so index 0 is in range whenever
			// the list is non-null.
			CurrentItem item = mCurrentItems.get(0);
			description = item.Description;
		}
		
		return description;
	}
	
	public int getImage() {
		int imageId = 0;
		if (mCurrentItems != null) {
			CurrentItem item = mCurrentItems.get(0);
			imageId = item.Image;
		}
		
		return imageId;
	}
	
	public String getTemperature() {
		StringBuilder sb = new StringBuilder();
		if (mCurrentItems != null) {
			CurrentItem item = mCurrentItems.get(0);
			sb.append(item.Temperature);
			// Appends a degree sign decoded from the HTML entity. For example, Temperature "72"
			// gives "72°", and an empty string is returned when there is no current item.
			sb.append(Html.fromHtml("&#176;"));
		}
		
		return sb.toString();
	}
	
	public String getComfort() {
		StringBuilder sb = new StringBuilder();
		if (mCurrentItems != null) {
			CurrentItem item = mCurrentItems.get(0);
			// The degree sign is added only when a comfort level is present, so an absent value
			// gives "" rather than a lone "°".
			if (item.ComfortLevel != null && item.ComfortLevel.length() > 0) {
				sb.append(item.ComfortLevel);
				sb.append(Html.fromHtml("&#176;"));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Each count and get pair treats a null list as empty. Once a list exists, an index outside 0
	 * to count-1 throws IndexOutOfBoundsException instead of returning null.
	 */
	public int getDowCount() {
		return mDowItems != null ? mDowItems.size() : 0;
	}
	
	public DayOfWeekItem getDow(int index) {
		return mDowItems != null ? mDowItems.get(index) : null;
	}
	
	public void addDow(DayOfWeekItem item) {
		// Creates the list on first use. Items keep their add order, and duplicates are kept.
		if (mDowItems == null) {
			mDowItems = new ArrayList<DayOfWeekItem>();
		}
		mDowItems.add(item);
	}
	
	public int getCurrentCount() {
		return mCurrentItems != null ? mCurrentItems.size() : 0;
	}
	
	public CurrentItem getCurrent(int index) {
		return mCurrentItems != null ? mCurrentItems.get(index) : null;
	}
	
	public void addCurrent(CurrentItem item) {
		if (mCurrentItems == null) {
			mCurrentItems = new ArrayList<CurrentItem>();
		}
		mCurrentItems.add(item);
	}
	
	public int getDetailCount() {
		return mDetailItems != null ? mDetailItems.size() : 0;
	}
	
	public DetailItem getDetail(int index) {
		return mDetailItems != null ? mDetailItems.get(index) : null;
	}
	
	public void addDetail(DetailItem item) {
		if (mDetailItems == null) {
			mDetailItems = new ArrayList<DetailItem>();
		}
		mDetailItems.add(item);
	}
	
	public int getMarineCount() {
		return mMarineItems != null ? mMarineItems.size() : 0;
	}
	
	public MarineItem getMarine(int index) {
		return mMarineItems != null ? mMarineItems.get(index) : null;
	}
	
	public void addMarine(MarineItem item) {
		if (mMarineItems == null) {
			mMarineItems = new ArrayList<MarineItem>();
		}
		mMarineItems.add(item);
	}
	
	public int getWatchesCount() {
		return mWatches != null ? mWatches.size() : 0;
	}
	
	public LocationAlert getWatch(int index) {
		return mWatches != null ? mWatches.get(index) : null;
	}
	
	public void addWatch(LocationAlert alert) {
		if (mWatches == null) {
			mWatches = new ArrayList<LocationAlert>();
		}
		mWatches.add(alert);
	}

	public boolean hasAlerts() {
		// True when there is at least one warning or watch.
		return getWarningsCount() + getWatchesCount() > 0;
	}
	
	public int getWarningsCount() {
		return mWarnings != null ? mWarnings.size() : 0;
	}
	
	public LocationAlert getWarning(int index) {
		return mWarnings != null ? mWarnings.get(index) : null;
	}
	
	public void addWarning(LocationAlert alert) {
		if (mWarnings == null) {
			mWarnings = new ArrayList<LocationAlert>();
		}
		mWarnings.add(alert);
	}
}
