/*
 * Shows one story's parsed weather location as a tabbed detail panel: a current-conditions header,
 * a row of segment cells filled for the 48-hour, 7-day or marine tab, and a radar image fetched on
 * a background thread. refreshDetails reads the LocationItem from the story, sets the header, the
 * alert icon and which tabs are visible, then calls updateSegmentGroup. updateSegmentGroup uses
 * the shared currentTab field to pick which container is visible and which onSelect method fills
 * the cells. Icons that are not ready yet are tagged with the tab and URL, so onImageReady applies
 * them only while that tab and view still match. Clicks open a dialog for the radar image or a
 * single alert, or a GenericActivity detail list; static helpers build the share text.
 */
package com.handmark.express.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.express.data.weather.CurrentItem;
import com.handmark.express.data.weather.DayOfWeekItem;
import com.handmark.express.data.weather.DetailItem;
import com.handmark.express.data.weather.LocationAlert;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.data.weather.MarineItem;
import com.handmark.express.server.RadarImage;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;

public class PEXWeatherItemView extends ItemView implements Enclosure.ImageReadyListener, View.OnClickListener {
	private static final String TAG = "mpp:PEXWeatherItemView";

	/**
	 * Regex for a literal plus sign, used with replaceAll on the story id for radar requests; for
	 * example "a+b" becomes "a,b".
	 */
	private static final String ID_DELIM = "\\+";

	private LocationItem mLocation;

	private static final int TAB_Current = R.id.wea_current_tab;
	private static final int TAB_48hour = R.id.wea_48hour_tab;
	private static final int TAB_7day = R.id.wea_7day_tab;
	private static final int TAB_Marine = R.id.wea_marine_tab;
	private static final int TAB_Radar = R.id.wea_radar_tab;
	/**
	 * Holds the checked radio button's view id, not a tab index. It is saved in instance state and
	 * also used as the prefix of enclosure item ids, so late image callbacks can be matched to the
	 * tab that asked for them.
	 */
	private int currentTab = TAB_Current;
	/**
	 * Most recent radar request. onSelectRadarTab reuses the cached bitmap only when this is
	 * non-null, that is, when this view has started a radar fetch at least once.
	 */
	private RadarImage radarCall;
	/**
	 * Set only while the radar tab is showing and cleared by the other tab branches, so
	 * mFinishRadarProgressTask skips showing a radar result that arrives after the user has left
	 * that tab.
	 */
	private ImageView radarImage;
	private Context mContext;
	private boolean isLandscape = false;

	public PEXWeatherItemView(Context context) {
		super(context);
		mContext=context;
		((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.weather_detail, this,true);
		
		// The inflated layout variant decides the mode: only the layout that has a current-tab
		// button counts as landscape.
		if (findViewById(R.id.wea_current_tab) == null) {
			isLandscape=false;
			//this is portrait mode.  force current tab to 48 hours
			currentTab=TAB_48hour;
		} else {
			isLandscape = true;
		}
		
		//make the list layout transparent so the background can show through
		RelativeLayout listLayout = (RelativeLayout) ((Activity)Configuration.getActivityContext()).findViewById(R.id.item_detail_rlayout);
		if (listLayout != null) {
			listLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}
	 
	@Override
	public Story getNewsItem() {
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Stores the resource id of the tab, which onRestoreInstanceState reads back under the
		// same key.
		outState.putInt("wea_tab", currentTab);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {

		int tab = inState.getInt("wea_tab");

		// Bundle.getInt returns 0 when the key is missing, so 0 means nothing was saved. In that
		// case the tab chosen in the constructor is kept; otherwise the view is redrawn with the
		// restored tab.
		if (tab != 0) {
			currentTab = tab;
			onFinishedScroll();
		}
	}

	@Override
	public void initialize(String aBookmarkId, String aStoryId, int selNdx, int count) {
		super.initialize(aBookmarkId, aStoryId, selNdx, count);
		// Fills the view as soon as the story is bound. onFinishedScroll repeats this and then
		// sets mViewInitialized, which the tab listener checks.
		refreshDetails();
	}

	@Override
	public void onFinishedScroll() {
		super.onFinishedScroll();
		refreshDetails();
		mViewInitialized=true;
	}

	// fills the view from the story's parsed location data
	private void refreshDetails() {
		// The story's parsed content is expected to be a LocationItem; the cast fails for any
		// other type.
		mLocation = (LocationItem) mStory.getParsedContent();
		// Null means the story was never parsed. The user gets a toast, the view is left
		// unchanged, and mViewInitialized stays as it was, so tab clicks may still be ignored.
		if (mLocation == null) {
			Toast.makeText(getContext(), R.string.no_location_access, Toast.LENGTH_SHORT).show();
			Diagnostics.e(TAG, "initalized unparsed location");
		} else {
			// Checking the saved tab happens before the tab listener is attached further down, so
			// on the first pass it does not trigger onCheckedChanged.
			RadioButton rbCurrentTab = (RadioButton) findViewById(currentTab);
			if (rbCurrentTab != null) {
				rbCurrentTab.setChecked(true);
			}
			
			View alertImage = findViewById(R.id.wea_alert_icon);
			if (alertImage != null) {
				if (mLocation.hasAlerts()) {
					alertImage.setVisibility(View.VISIBLE);
					alertImage.setOnClickListener(this);
				} else {
					alertImage.setVisibility(View.GONE);
				}
			}

			CurrentItem currentItem = mLocation.getCurrent(0);
			
			ImageView currentIconView = (ImageView) findViewById(R.id.wea_current_icon);
			if (currentIconView != null) {
				// The header icon URL comes from the first current-conditions item; the true flag
				// differs from the false used for segment icons.
				String id = LocationItem.getImageUrl(Integer.toString(mLocation.getCurrent(0).Image),true);
				Enclosure weatherIcon = new Enclosure("image-direct", id, mStory.Id);
				// The tag is compared with the URL in onImageReady, so a view that has since been
				// given another icon ignores this download.
				currentIconView.setTag(id);
				Bitmap icon = weatherIcon.getBitmap();
				if (icon != null) {
					currentIconView.setImageBitmap(icon);			
				} else {
					// Item id format is "tab,url", built from the tab id, a comma and the icon
					// URL; onImageReady splits it on the comma to check both parts.
					weatherIcon.setItemId(new StringBuilder(String.valueOf(currentTab)).append(",").append(id).toString());
					weatherIcon.setImageReadyListener(this, currentIconView);
				}
			}

			TextView currentLocation = (TextView) findViewById(R.id.wea_location_name);
			if (currentLocation != null) {
				currentLocation.setText(mLocation.getLocation());
			}
			TextView currentTemp = (TextView) findViewById(R.id.wea_current_temp);
			if (currentTemp != null)
				currentTemp.setText(currentItem.Temperature + "\u00b0");
			TextView currentDesc = (TextView) findViewById(R.id.wea_current_desc);
			if (currentDesc != null)
				currentDesc.setText(currentItem.Description);

			RadioGroup tabBar = (RadioGroup) findViewById(R.id.wea_tab_bar);
			if (tabBar != null)
				tabBar.setOnCheckedChangeListener(onCheckedChangeListener);

			RadioButton marineButton = (RadioButton) findViewById(R.id.wea_marine_tab);
			if (marineButton != null) {
				// Marine is hidden when there are no marine items. updateSegmentGroup later reads
				// this visibility to fall back to the 48-hour tab.
				marineButton.setVisibility(mLocation.getMarineCount() > 0 ? View.VISIBLE : View.GONE);
			}
			RadioButton radarButton = (RadioButton) findViewById(R.id.wea_radar_tab);
			if (radarButton != null) {
				radarButton.setVisibility(mLocation.isRadarImageAvailable() ? View.VISIBLE : View.GONE);
			}

			RelativeLayout currentGroup = (RelativeLayout) findViewById(R.id.wea_currentGroup);
			if (currentGroup != null) {
				// Header background follows the location's local update hour; see
				// getBackgroundColorByTime.
				currentGroup.setBackgroundDrawable(getBackgroundColorByTime(mLocation.LocalTimeAtUpdate));
				currentGroup.setOnClickListener(this);
			}
			
			updateSegmentGroup();
			
			// Set only after the first full render, so tab changes fired while the view is being
			// filled are ignored by the listener.
			mViewInitialized=true;
		}
	}

	
	/**
	 * Posted to the UI thread from onFinishedProgress when a RadarImage request finishes. It
	 * copies the bitmap into mLocation.RadarImage so later radar visits and the radar dialog reuse
	 * it. If radarImage is null because another tab is showing, nothing is displayed.
	 */
	protected final Runnable mFinishRadarProgressTask = new Runnable() {
		@Override
		public void run() {
			if (radarCall != null && mLocation != null && radarImage != null) {
				mLocation.RadarImage = radarCall.getBitmap();
				radarImage.setImageBitmap(mLocation.RadarImage);
				radarImage.setVisibility(View.VISIBLE);
				radarImage.setOnClickListener(PEXWeatherItemView.this);	
			}
		}
	};
	

	protected RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		 
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			//wait until mLocation is ready
			if (mViewInitialized) {
				// Each accepted tab switch is reported as an abstract view before the cells are
				// redrawn for the new tab.
				mStory.reportAbstractView();
				currentTab = checkedId;
				updateSegmentGroup();
			}
		}
	};

	private void updateSegmentGroup() {
		Diagnostics.d(TAG, "updateSegmentGroup");
		
		View radarGroup = findViewById(R.id.wea_radar_container);
		View segmentGroup = findViewById(R.id.wea_segmentGroup);
		View currentGroup = findViewById(R.id.wea_currentGroup);

		// In landscape the header group is hidden first and shown again only by the Current branch
		// below. Portrait has no Current tab, so that value is replaced before the branches run.
		if (isLandscape) {
			currentGroup.setVisibility(View.GONE);
		} else if (currentTab == TAB_Current) {
			//there is no current tab in portrait, so fall back to 48 hour
			currentTab = TAB_48hour;
		}
		
		if (currentTab == TAB_Radar) {
			segmentGroup.setVisibility(View.GONE);
			radarGroup.setVisibility(View.VISIBLE);
			onSelectRadarTab();
		} else if (currentTab == TAB_Current) {
			radarImage = null;
			segmentGroup.setVisibility(View.GONE);
			radarGroup.setVisibility(View.GONE);
			currentGroup.setVisibility(View.VISIBLE);
		} else {
			radarImage = null;
			radarGroup.setVisibility(View.GONE);
			segmentGroup.setVisibility(View.VISIBLE);
			// If marine is chosen but its button is hidden (no marine data), currentTab becomes 48
			// hour, so the next check fills the 48-hour cells instead. For example, a restored
			// marine tab on a location with zero marine items shows the 48-hour forecast.
			if (currentTab == TAB_Marine) {
				RadioButton marineButton = (RadioButton) findViewById(R.id.wea_marine_tab);
				if (marineButton != null && marineButton.getVisibility() == View.GONE) {
					currentTab = TAB_48hour;
				} else {
					onSelectMarineTab();
				}
			}
			if (currentTab == TAB_48hour) {
				onSelect48HourTab();
			} else if (currentTab == TAB_7day) {
				onSelect7DayTab();
			}
		}
	}

	/**
	 * Detail item i goes into child cell i-1, so detail 1 fills the first cell. The container
	 * needs at least getDetailCount()-1 children.
	 */
	private void onSelect48HourTab() {
		LinearLayout segmentContainer = (LinearLayout) findViewById(R.id.wea_segmentGroup);
		String previousDayOfWeek = "";
		// start at one here because detail[0] should always be "right now"
		int size = mLocation.getDetailCount();
		for (int i = 1; i < size; i++) {
			DetailItem detailSegment = mLocation.getDetail(i);
			if (detailSegment == null) {
				Diagnostics.e(TAG, "null detailSegment for location " + mLocation);			
			} else {
				RelativeLayout segmentLayout = (RelativeLayout) segmentContainer.getChildAt(i - 1);
				// The content description stores the cell's position as text; onClick parses it
				// back into the "position" extra.
				segmentLayout.setContentDescription(Integer.toString(i-1));
				segmentLayout.setOnClickListener(this);
				ImageView waveIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_wave_icon);
				if (waveIcon != null) {
					waveIcon.setVisibility(View.GONE);
				}
				// Each cell's background is picked from the detail's DaySegment code through
				// getBackgroundDrawableByDaySegment.
				segmentLayout.setBackgroundDrawable(getResources().getDrawable(
						getBackgroundDrawableByDaySegment(detailSegment.DaySegment)));
				ImageView segmentIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_icon);
				if (segmentIcon != null) {
					String id = LocationItem.getImageUrl(Integer.toString(detailSegment.Image),false);
					segmentIcon.setVisibility(View.VISIBLE);
					segmentIcon.setTag(id);
					// Enclosure keyed by the icon URL; getBitmap returns null until the image is
					// available, and then the listener path below is used.
					Enclosure imageEnclosure = new Enclosure("image-direct", id, detailSegment.toString());
					Bitmap weatherBitmap = imageEnclosure.getBitmap();
					if (weatherBitmap != null) {
						segmentIcon.setImageBitmap(weatherBitmap);
					} else {
						imageEnclosure.setItemId(new StringBuilder(String.valueOf(TAB_48hour)).append(",").append(
								id).toString());
						imageEnclosure.setImageReadyListener(this, segmentIcon);
					}
				}
				TextView temp1 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp1);
				if (temp1 != null) {
					temp1.setVisibility(View.VISIBLE);
					temp1.setText(detailSegment.HighTemp + "\u00b0");
				}
				TextView temp2 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp2);
				if (temp2 != null) {
					temp2.setVisibility(View.GONE);
				}
				TextView day = (TextView) segmentLayout.findViewById(R.id.wea_segment_day);
				if (day != null) {
					// display day of week abbreviation only for the first segment of the day
					if (!previousDayOfWeek.equals(detailSegment.DayOfWeek)) {
						previousDayOfWeek = detailSegment.DayOfWeek;
						day.setText(getDOWAbbrev(detailSegment.DayOfWeek));
					} else {
						day.setText("");
					}
				}
			}
		}
	}

	/**
	 * Unlike the 48-hour tab, day item i fills child i directly, every cell uses the same 7-day
	 * background, and both the high and the low temperature are shown.
	 */
	private void onSelect7DayTab() {
		int size = mLocation.getDowCount();
		LinearLayout segmentContainer = (LinearLayout) findViewById(R.id.wea_segmentGroup);
		Resources res = getResources();
		for (int i = 0; i < size; i++) {
			DayOfWeekItem daySegment = mLocation.getDow(i);
			if (daySegment == null) {
				Diagnostics.e(TAG, "null daySegment for location " + mLocation);			
			} else {
				// getDowCount must not exceed the number of child cells in the segment container.
				RelativeLayout segmentLayout = (RelativeLayout) segmentContainer.getChildAt(i);
				segmentLayout.setContentDescription(Integer.toString(i));
				segmentLayout.setOnClickListener(this);
	
				ImageView waveIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_wave_icon);
				if (waveIcon != null) {
					waveIcon.setVisibility(View.GONE);
				}
				segmentLayout.setBackgroundDrawable(res.getDrawable(R.drawable.wea_detail_background_7day));
				ImageView segmentIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_icon);
				if (segmentIcon != null) {
					String id = LocationItem.getImageUrl(Integer.toString(daySegment.Image),false);
					segmentIcon.setVisibility(View.VISIBLE);
					segmentIcon.setTag(id);
					Enclosure imageEnclosure = new Enclosure("image-direct", id, daySegment.toString());
					Bitmap weatherBitmap = imageEnclosure.getBitmap();
					if (weatherBitmap != null) {
						segmentIcon.setImageBitmap(weatherBitmap);
					} else {
						imageEnclosure.setItemId(new StringBuilder(String.valueOf(TAB_7day)).append(",").append(id)
								.toString());
						imageEnclosure.setImageReadyListener(this, segmentIcon);
					}
				}
				TextView temp1 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp1);
				if (temp1 != null) {
					temp1.setVisibility(View.VISIBLE);
					temp1.setText(daySegment.HighTemp + "\u00b0");
				}
				TextView temp2 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp2);
				if (temp2 != null) {
					// show the night temp
					temp2.setText(daySegment.LowTemp + "\u00b0");
					temp2.setVisibility(View.VISIBLE);
				}
				TextView day = (TextView) segmentLayout.findViewById(R.id.wea_segment_day);
				if (day != null) {
					day.setText(getDOWAbbrev(daySegment.DayOfWeek));
				}
			}
		}
	}

	/**
	 * Marine cells hide the weather icon and both temperatures and show a wave icon instead. Its
	 * URL is built from the WaveImage string as given, not from an integer code.
	 */
	private void onSelectMarineTab() {

		// don't show the last segment in the marine list
		String previousDayOfWeek = "";
		int size = mLocation.getMarineCount();
		LinearLayout segmentContainer = (LinearLayout) findViewById(R.id.wea_segmentGroup);
		for (int i = 0; i < size - 1; i++) {
			MarineItem marineSegment = mLocation.getMarine(i);
			if (marineSegment == null) {
					Diagnostics.e(TAG, "null marineSegment for location " + mLocation);			
			} else {
				// Marine item i fills child i, and the cell background follows the marine item's
				// DaySegment code, as in the 48-hour tab.
				RelativeLayout segmentLayout = (RelativeLayout) segmentContainer.getChildAt(i);
				segmentLayout.setOnClickListener(this);
				segmentLayout.setContentDescription(Integer.toString(i));

				segmentLayout.setBackgroundDrawable(getResources().getDrawable(
						getBackgroundDrawableByDaySegment(marineSegment.DaySegment)));
				ImageView segmentIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_icon);
				if (segmentIcon != null) {
					segmentIcon.setVisibility(View.GONE);
				}
				ImageView waveIcon = (ImageView) segmentLayout.findViewById(R.id.wea_segment_wave_icon);
				if (waveIcon != null) {
					String id = LocationItem.getImageUrl(marineSegment.WaveImage,false);
					waveIcon.setTag(id);
					waveIcon.setVisibility(View.VISIBLE);
					Enclosure imageEnclosure = new Enclosure("image-direct", id, marineSegment.toString());
					Bitmap weatherBitmap = imageEnclosure.getBitmap();
					if (weatherBitmap != null) {
						waveIcon.setImageBitmap(weatherBitmap);
					} else {
						// Tagged with the marine tab id, so onImageReady drops this icon if the
						// user has switched tabs before it loads.
						imageEnclosure.setItemId(new StringBuilder(String.valueOf(TAB_Marine)).append(",").append(id)
								.toString());
						imageEnclosure.setImageReadyListener(this, waveIcon);
					}
				}
				TextView temp1 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp1);
				if (temp1 != null) {
					temp1.setVisibility(View.GONE);
				}
				TextView temp2 = (TextView) segmentLayout.findViewById(R.id.wea_segment_temp2);
				if (temp2 != null) {
					temp2.setVisibility(View.GONE);
				}
					TextView day = (TextView) segmentLayout.findViewById(R.id.wea_segment_day);
					if (day != null) {
						// display day of week abbreviation only for the first segment of the day
						if (!previousDayOfWeek.equals(marineSegment.DayOfWeek)) {
							previousDayOfWeek = marineSegment.DayOfWeek;
							day.setText(getDOWAbbrev(marineSegment.DayOfWeek));
						} else {
							day.setText("");
						}
				}
			}
		}
	}
	
	private void onSelectRadarTab() {
		radarImage = (ImageView) findViewById(R.id.wea_radarImage);
		// A cached bitmap is shown only if this view already issued a radar request. Otherwise a
		// toast is shown and a new RadarImage runs on its own thread; its result comes back
		// through onFinishedProgress and mFinishRadarProgressTask.
		if (mLocation.RadarImage != null && radarCall != null ) {
			radarImage.setImageBitmap(mLocation.RadarImage);
			radarImage.setVisibility(View.VISIBLE);
			radarImage.setOnClickListener(this);			
		} else {
			Toast.makeText(Configuration.getActivityContext(), 
									this.getResources().getString(R.string.radar_update),
									Toast.LENGTH_SHORT).show();
			
			// Plus signs in the story id are turned into commas for the radar request.
			radarCall = new RadarImage(this,mStory.Id.replaceAll(ID_DELIM, ","));
			new Thread(radarCall).start();
		}
	}

	@Override
	public int getButtonBarContentId() {
		// -1 means this view supplies no button bar content.
		return -1;
	}

	@Override
	public void updateButtonBarButtons(View button_bar_content) {

	}

	/**
	 * Share and refresh are on and save is off for weather; any other button id is decided by the
	 * base class.
	 */
	public boolean isNavButtonEnabled(int id) {

		if (id == R.id.nav_share) {
			return true;
		}
		if (id == R.id.nav_save) {
			return false;
		}   
		if (id == R.id.nav_refresh) {
			return true;
		}
		return super.isNavButtonEnabled(id);
	}

	/**
	 * Builds the long share text: app name, intro line, title and current description, temperature
	 * and feels-like, humidity, wind, visibility, pressure, then the first warning's title, expiry
	 * and description when there is at least one warning. Watches are not included. It returns an
	 * empty string when the story has no parsed LocationItem.
	 */
	static String getShareFullMessage(Story aTarget) {

		StringBuilder sb =  new StringBuilder();
		Resources r = Configuration.getApplicationContext().getResources();
		Object parsedContent = aTarget.getParsedContent();
		// a check for a valid parsed content, in case this view has never been initialized
		if (parsedContent != null && parsedContent instanceof LocationItem) {
			LocationItem location = (LocationItem) parsedContent;
			CurrentItem currentLocation = location.getCurrent(0);
			//share body
			sb.append(r.getString(R.string.app_name)).append("\n");
			sb.append(String.format(r.getString(R.string.check_out_this), r.getString(R.string.app_name),
					r.getString(R.string.weather_report)));
			sb.append("\n").append("\n");
			sb.append(aTarget.TitleHtml).append(" ").append(currentLocation.Description).append("\n");
			sb.append(r.getString(R.string.temp_abbrev)).append(":").append(" ") 
					.append(currentLocation.Temperature).append("\u00b0").append(",");
			sb.append(r.getString(R.string.feels_like)).append(":").append(" ") 
					.append(currentLocation.ComfortLevel).append("\u00b0").append("\n");
			sb.append(r.getString(R.string.humidity)).append(":").append(" ") 
					.append(currentLocation.Humidity).append("%").append("\n");
			sb.append(r.getString(R.string.wind)).append(":").append(" ");
			sb.append(currentLocation.WindSpeed).append(" ")
					.append(r.getString(R.string.mph)).append(" ") 
					.append(currentLocation.WindDirection).append("\n");
			sb.append(r.getString(R.string.visibility)).append(":").append(" ");
			sb.append(currentLocation.Visibility).append(" ")
					.append(r.getString(R.string.mile_abbrev)).append("\n");
			sb.append(r.getString(R.string.pressure)).append(":").append(" ");
			sb.append(currentLocation.BarometricPressure).append(" ")
					.append(currentLocation.BarometricTendency);
	
			int alertCount = location.getWarningsCount();
			if (alertCount >= 1) {
				LocationAlert alert = location.getWarning(0);
				sb.append("\n").append("\n").append(alert.Title);
				sb.append(" ").append(r.getString(R.string.expires)).append(":").append(" ")
						.append(alert.ExpirationTime).append("\n");
				sb.append(alert.Description).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the one-line share text "Title - " followed by the alert or current-condition part.
	 * With no parsed LocationItem, only the title and dash are returned.
	 */
	static String getShareShortMessage(Story aTarget) {

		StringBuilder sb =  new StringBuilder();
		Resources r = Configuration.getApplicationContext().getResources();
	
		// what the report is for
		sb.append(aTarget.TitleHtml).append(" ").append("-").append(" ");

		Object parsedContent = aTarget.getParsedContent();
		if (parsedContent != null && parsedContent instanceof LocationItem) {
			LocationItem location = (LocationItem) parsedContent;
			int alertCount = location.getWarningsCount();
			// With two warnings, the under_multiple text comes first and then the currently_in_a
			// text for warning 0. With zero warnings the current description and temperature are
			// used instead.
			if (alertCount > 1) {
				sb.append(r.getString(R.string.under_multiple)).append(" ");
			}
			if (alertCount >= 1) {
				// display current alert
				LocationAlert alert = location.getWarning(0);
				sb.append(
						String.format(r.getString(R.string.currently_in_a), alert.Title,
								alert.ExpirationTime));
			} else {
				// display current condition
	
				sb.append(String.format(r.getString(R.string.currently), location.getDescription()));
				sb.append(" ").append(location.getTemperature()).append(".");
			}
		}
		return sb.toString();
	}

	
	@Override
	public void onClickNavButton(int id) {
		if (id == R.id.nav_share) {
			String urlThumb="";
			// The thumbnail URL stays empty when the story has no thumbnail.
			Enclosure tn = mStory.getThumbnail();
			if ( tn != null ) {
				urlThumb = tn.getUrl();
			}
			Utils.ShareCustomStory(getContext(), getResources().getString(R.string.get_express), getShareShortMessage(mStory), getShareFullMessage(mStory), mStory.Link, urlThumb);
		} else {
			if (id == R.id.nav_refresh) {

				// Refresh asks the data manager to update this story, with this view as the
				// listener. The radar is fetched again only when the radar tab is showing; other
				// tabs reload it when the radar tab is next chosen.
				CustomDataManager.getInstance().requestDataUpdate(mStory.getAttributes(), this);
				
				if (currentTab == TAB_Radar ) {
					radarCall = new RadarImage(this,mStory.Id.replaceAll(ID_DELIM, ","));
					new Thread(radarCall).start();
				}
			}
			super.onClickNavButton(id);
		}
	}

    @Override
    public void onClick(View v) {
		// The radar image opens dialog 9006, created in onCreateDialog and refreshed in
		// onPrepareDialog.
		if (v.getId() == R.id.wea_radarImage) {
			((BaseActivity) Configuration.getActivityContext()).showDialog(9006);
			mStory.reportFullStoryView();
		} else {
			// Only a multi-alert icon, the header group or a segment cell starts the activity;
			// clicks on any other view do nothing.
			boolean launch = false;
			Intent i = new Intent(mContext, GenericActivity.class);
			i.putExtra("LAYOUT_ID", R.layout.weather_segment_list);
			i.putExtra("ACTIVITYCONTROLLER",
					"com.handmark.express.weather.WeatherDetailController");
			i.putExtra("BOOKMARKID", mBookmark);
			i.putExtra("STORY_ID", mStory.Id);
			if (v.getId() == R.id.wea_alert_icon) {
				//a single alert is shown in a dialog, several alerts open the list
				if (mLocation.getWarningsCount() + mLocation.getWatchesCount() == 1) {
					((BaseActivity) Configuration.getActivityContext()).showDialog(9007);
					return;
				} else {
					i.putExtra("type", WeatherDetailController.ViewerType.Alert.ordinal());
					launch=true;
				}
			} else if (v.getId() == R.id.wea_currentGroup) {
				i.putExtra("type", WeatherDetailController.ViewerType.Current.ordinal());
				launch = true;
			} else if (v.getId() == R.id.wea_segment_item) {
				// The position is read back from the cell's content description. The viewer type
				// follows the tab whose cells are showing.
				i.putExtra("position", Integer.parseInt((String) v.getContentDescription()));
				if (currentTab == TAB_48hour) {
					i.putExtra("type", WeatherDetailController.ViewerType.Detail.ordinal());
				} else if (currentTab == TAB_7day) {
					i.putExtra("type", WeatherDetailController.ViewerType.Day.ordinal());
				} else if  (currentTab == TAB_Marine) {
					i.putExtra("type", WeatherDetailController.ViewerType.Marine.ordinal());
				}
				launch = true;
			}
			if (launch) {
				((Activity) mContext).startActivity(i);
			}
		}
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog) {
		boolean result = true;
		if (id == 9006) {
			// Finds the image by id 9006, which onCreateDialog assigned to the ImageView it
			// created.
			ImageView radarImage = (ImageView) dialog.findViewById(9006);
			radarImage.setImageBitmap(mLocation.RadarImage);
			dialog.setTitle(mStory.TitleHtml);
		} else {
			if (id == 9007) {
				populateAlertDialog(dialog, getSingleAlert());
			}
			result = false;
		}
		return result;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result = null;
		if (id == 9006) {
			Context ctx = getContext();
			Dialog radarDialog = new Dialog(ctx);

			radarDialog.setTitle(mStory.TitleHtml);

			LinearLayout radarLayout = new LinearLayout(getContext());
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);

			ImageView radarImage = new ImageView(ctx);
			radarImage.setId(9006);

			radarImage.setImageBitmap(mLocation.RadarImage);
			radarLayout.addView(radarImage, lParams);

			radarDialog.addContentView(radarLayout, lParams);
			radarDialog.setCanceledOnTouchOutside(true);
			result = radarDialog;
		} else if (id == 9007) {
			Context ctx = getContext();
			Dialog alertDialog = new Dialog(ctx);
			//from weather_alert_dialog.xml
			ScrollView scroller = (ScrollView) LayoutInflater.from(ctx).inflate(R.layout.weather_alert_dialog, null);
			alertDialog.addContentView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			populateAlertDialog(alertDialog, getSingleAlert());
			result = alertDialog;
		}
		return result;
	}

	/**
	 * A null alert is only logged and the dialog fields are left as they were. Each successful
	 * fill reports a full story view.
	 */
	private void populateAlertDialog(Dialog d, LocationAlert theAlert) {
		if (theAlert == null) {
			Diagnostics.e(TAG, "unable to locate alert in populateAlertDialog");
		} else {
			Context ctx = getContext();
			mStory.reportFullStoryView();
			TextView title = (TextView) d.findViewById(R.id.wea_alert_title);
			title.setText(theAlert.Title);
			TextView origination = (TextView) d.findViewById(R.id.wea_alert_origination);
			origination.setText(theAlert.IssuingOffice);
			Resources res = ctx.getResources();
			StringBuilder sb = new StringBuilder();
			TextView issued = (TextView) d.findViewById(R.id.wea_alert_issued);
			sb.append(res.getString(R.string.issued)).append(":").append(" ").append(theAlert.IssueTime);
			issued.setText(sb.toString());
			// The builder is reset and reused for the expiry line after the issued line is set.
			sb.setLength(0);
			TextView expires = (TextView) d.findViewById(R.id.wea_alert_expires);
			sb.append(res.getString(R.string.expires)).append(":").append(" ").append(theAlert.ExpirationTime);
			expires.setText(sb.toString());
			TextView alertDescription = (TextView) d.findViewById(R.id.wea_alert_description);
			alertDescription.setText(theAlert.Description);
			d.setTitle(res.getString(R.string.alert));
			d.setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * Returns an alert only when watches plus warnings equals 1. For example, 0 warnings and 1
	 * watch gives getWatch(0), while 1 warning and 1 watch gives null.
	 */
	private LocationAlert getSingleAlert() {
		LocationAlert result = null;
		int watches = mLocation.getWatchesCount();
		int warnings = mLocation.getWarningsCount();
		//only returns an alert when there is exactly one
		if (watches + warnings == 1) {
			if (warnings == 1) {
				result = mLocation.getWarning(0);
			} else {
				result = mLocation.getWatch(0);
			}
		}
		return result;
	}
	
	@Override
	public void onFinishedProgress(MppServerBase server, int errorCode) {

		super.onFinishedProgress(server, errorCode);
		
		// A network failure posts a toast. Otherwise only a finished RadarImage request posts the
		// radar task; results from other servers get only the base handling.
		if (errorCode == MppServerBase.NETWORK_UNAVAILABLE) {
			post(Utils.getNetworkUnavailableToast(getContext()));
		} else if (server instanceof RadarImage) {
			post(mFinishRadarProgressTask);
		}
	}

	public void onImageError(Enclosure item, int errorCode) {
	}

	public void onImageReady(Enclosure item) {
		// The item id has the form "tab,url". The image is applied only if that tab is still
		// current and the view's tag still holds the same URL, so a cell reused for another icon
		// or tab keeps its image.
		String[] idPair = item.getItemId().split(",");
		if (idPair[0].equals(String.valueOf(currentTab)) && idPair[1].equals(item.imageView.getTag())) {
			mHandler.post(new setWeatherImage(item));
		}
	}

	/**
	 * Maps day numbers "0" to "6", Sunday first, to their abbreviations. Non-numeric or
	 * out-of-range input returns an empty string.
	 */
	private String getDOWAbbrev(String sDay) {
		try {
			int day = Integer.parseInt(sDay);
			Resources res = mContext.getResources();
			switch (day) {
				case (0):
				return res.getString(R.string.sunday_abbr);
				case (1):
				return res.getString(R.string.monday_abbr);
				case (2):
				return res.getString(R.string.tuesday_abbr);
				case (3):
				return res.getString(R.string.wednesday_abbr);
				case (4):
				return res.getString(R.string.thursday_abbr);
				case (5):
				return res.getString(R.string.friday_abbr);
				case (6):
				return res.getString(R.string.saturday_abbr);
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, "getDOWAbbrev error for " + sDay);
		}
		return "";
	}

	/**
	 * Codes "0", "1" and "2" map to the morning, noon and evening backgrounds; any other string
	 * maps to night. A null argument would throw.
	 */
	static int getBackgroundDrawableByDaySegment(String daySegment) {
		return (daySegment.equals("0")) ? R.drawable.wea_detail_background_morning
				: (daySegment.equals("1")) ? R.drawable.wea_detail_background_noon 
				: (daySegment.equals("2")) ? R.drawable.wea_detail_background_evening 
				: R.drawable.wea_detail_background_night;
	}

	/**
	 * Uses the hour before the first colon. For example, "14:30" gives 14 and the noon background,
	 * and "5:10" gives 5 and the night background. A null or empty time, or one with no colon,
	 * gets the noon default.
	 */
	static Drawable getBackgroundColorByTime(String time) {

		Context ctx = Configuration.getActivityContext();
		Resources res = ctx.getResources();
		Drawable defaultDrawble = res.getDrawable(R.drawable.wea_detail_background_noon);
		
		if (time != null && time.length() != 0) {
			int colonIndx  = time.indexOf(":");
			if (colonIndx != -1) {
				int hour = Integer.parseInt(time.substring(0, colonIndx));
				if ( hour > 5 && hour <=11) {
					//hour is from 6 am to 11 am
					return res.getDrawable(R.drawable.wea_detail_background_morning);
				} else if ( hour > 11 && hour <=16) {
					//hour is from 12 pm to 4 pm
					return res.getDrawable(R.drawable.wea_detail_background_noon);
				} else if ( hour > 16 && hour <=23) {
					//hour is from 5 pm to 11 pm
					return res.getDrawable(R.drawable.wea_detail_background_evening);
				} else {
					//hour is from 12 am to 5 am
					return res.getDrawable(R.drawable.wea_detail_background_night);
				}
			}
		}
		return defaultDrawble;
	}

	/**
	 * Runnable that puts a downloaded enclosure bitmap into its ImageView. The listener is cleared
	 * first so the enclosure no longer holds a reference to the view.
	 */
	class setWeatherImage implements Runnable {
		Enclosure mEnclosure;

		setWeatherImage(Enclosure item) {
			mEnclosure = item;
		}

		public void run() {

			if (mEnclosure != null) {
				ImageView imageView = (ImageView) mEnclosure.imageView;
				// clear the image ready listener
				mEnclosure.setImageReadyListener(null, null);

				if (imageView != null) {
					// The bitmap is read again here, and the view is left unchanged if it is still
					// null.
					Bitmap bitmap = mEnclosure.getBitmap();
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

}
