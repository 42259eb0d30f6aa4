/*
 * Tests a location's detail pages in the item viewer: tabs, icons, radar, sharing, refreshing and
 * the lists opened from the page. detail saves a list of locations, opens the weather channel and
 * taps the row of one id. shown and cell read from the page on screen, since the pager holds one
 * page for every saved location. The tests check both portrait and, after recreating the activity,
 * landscape layout, and the alert lists and dialogs opened from the page.
 */
package com.handmark.express.weather;

import static com.handmark.express.weather.WeatherTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.data.weather.LocationAlert;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.xad.XadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherDetailTest
{
	@Before
	@After
	public void clear() throws Exception
	{
		reset();
	}

	/**
	 * The detail page of a location, opened from its row on the weather channel.
	 */
	private static ActivityController<ItemViewerActivity> detail(String locations, String id) throws Exception
	{
		// Saved before the channel opens, so the page lists these locations.
		save(locations);
		ActivityController<ContentListActivity> main = openWeather();
		ListView list = page(main.get());
		// Taps the row found for the id; the item id argument is 0.
		list.performItemClick(null, rowOf(list, id), 0);
		return startNext(main.get(), ItemViewerActivity.class);
	}

	private static View cell(Activity activity, int index)
	{
		// The segment cell at the index, within the page on screen.
		return ((ViewGroup)shown(activity).findViewById(R.id.wea_segmentGroup)).getChildAt(index);
	}

	/**
	 * The location's page on screen, of the pages of every location.
	 */
	private static View shown(Activity activity)
	{
		ContentViewGroup pager = (ContentViewGroup)activity.findViewById(R.id.item_pager);
		return pager.getChildAt(pager.getCurrentScreen());
	}

	@Test
	public void detailPageShowsTheTabsAndKeepsTheOneChosen() throws Exception
	{
		// Requests whose path contains "/large/" are held, so the current-conditions icon cannot
		// load yet.
		server().hold("/large/");
		ActivityController<ItemViewerActivity> detail = detail("Miami+FL+US,Raleigh+NC+US,", "Miami+FL+US");
		ItemViewerActivity page = detail.get();
		View content = page.getWindow().getDecorView();
		// the current conditions' icon shows once it has loaded
		ImageView current = (ImageView)shown(page).findViewById(R.id.wea_current_icon);
		// Lets the page settle while the icon request is held; the request is released only
		// afterwards, and the test then waits for the drawable.
		shadowOf(Looper.getMainLooper()).idle();
		server().release("/large/");
		waitFor(() -> current.getDrawable() != null);
		assertEquals("Miami, FL", text(content, R.id.wea_location_name));
		assertEquals("80°", text(content, R.id.wea_current_temp));
		assertEquals("Thunderstorms", text(content, R.id.wea_current_desc));
		// Portrait has no Current tab; the header shows current conditions instead.
		assertNull(page.findViewById(R.id.wea_current_tab));
		assertEquals(View.VISIBLE, page.findViewById(R.id.wea_marine_tab).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.wea_radar_tab).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.wea_alert_icon).getVisibility());
		// The 48-hour tab is the one checked by default.
		assertTrue(((RadioButton)page.findViewById(R.id.wea_48hour_tab)).isChecked());
		assertEquals("84°", text(cell(page, 0), R.id.wea_segment_temp1));
		assertEquals("Tue", text(cell(page, 0), R.id.wea_segment_day));
		// Only the first cell shows a day name; the second cell's day label is empty.
		assertEquals("", text(cell(page, 1), R.id.wea_segment_day));
		assertEquals(View.VISIBLE, page.findViewById(R.id.nav_share).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.nav_save).getVisibility());

		page.findViewById(R.id.wea_marine_tab).performClick();
		// The marine tab adds a wave icon to the cells.
		assertEquals(View.VISIBLE, cell(page, 0).findViewById(R.id.wea_segment_wave_icon).getVisibility());
		page.findViewById(R.id.wea_7day_tab).performClick();
		assertEquals("84°", text(cell(page, 0), R.id.wea_segment_temp1));
		assertEquals("74°", text(cell(page, 0), R.id.wea_segment_temp2));
		// The seven-day tab fills cells 0 to 6, with the last one for Monday.
		assertEquals("Mon", text(cell(page, 6), R.id.wea_segment_day));

		page.findViewById(R.id.nav_share).performClick();
		// The started activity is a chooser, and the share intent travels in its EXTRA_INTENT.
		Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With several alerts the subject names the one in force and its end time.
		assertEquals("Miami,FL,US - Under multiple alerts; Currently in a Tropical Storm Warning until 12/17 5:00 PM.",
			share.getStringExtra(Intent.EXTRA_SUBJECT));
		long fetched = locations().getItem(0).getLastUpdated();
		page.findViewById(R.id.nav_refresh).performClick();
		// Refreshing fetches again, which moves the stored lastUpdated forward.
		waitFor(() -> locations().getItem(0).getLastUpdated() > fetched);

		// turned to landscape: the chosen tab stays, though the next page has its own, and the header is the Current tab
		RuntimeEnvironment.setQualifiers("+land");
		// Recreated with the landscape qualifier; the tab chosen before the rotation must still be
		// checked.
		page = detail.recreate().get();
		assertTrue(((RadioButton)page.findViewById(R.id.wea_7day_tab)).isChecked());
		// In landscape the current group stays hidden until the Current tab is tapped, and tapping
		// it hides the segment group.
		assertEquals(View.GONE, page.findViewById(R.id.wea_currentGroup).getVisibility());
		page.findViewById(R.id.wea_current_tab).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.wea_currentGroup).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.wea_segmentGroup).getVisibility());
	}

	@Test
	public void radarShowsTheImageForTheScreen() throws Exception
	{
		ItemViewerActivity page = detail("Miami+FL+US,", "Miami+FL+US").get();
		page.findViewById(R.id.wea_radar_tab).performClick();
		// Opening the radar tab shows this toast while the image loads.
		assertEquals("Updating radar…", ShadowToast.getTextOfLatestToast());
		ImageView radar = (ImageView)page.findViewById(R.id.wea_radarImage);
		waitFor(() -> radar.getVisibility() == View.VISIBLE);
		Bitmap image = ((BitmapDrawable)radar.getDrawable()).getBitmap();
		DisplayMetrics screen = page.getResources().getDisplayMetrics();
		// The radar bitmap matches the screen's width and height exactly.
		assertEquals(screen.widthPixels, image.getWidth());
		assertEquals(screen.heightPixels, image.getHeight());

		radar.performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertEquals("Miami,FL,US", shadowOf(full).getTitle());
		// The full-size dialog shows the same Bitmap instance (assertSame), so no second image is
		// loaded.
		assertSame(image, ((BitmapDrawable)((ImageView)full.findViewById(9006)).getDrawable()).getBitmap());

		// with the account gone no request can be made: the network is unavailable
		ExpressSettings.getInstance().setAUID("");
		page.findViewById(R.id.nav_refresh).performClick();
		waitFor(() -> "Network unavailable".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void detailListsOpenOnTheTappedRowAndShowAlerts() throws Exception
	{
		ActivityController<ItemViewerActivity> detail = detail("Miami+FL+US,Boston+MA+US,", "Miami+FL+US");
		ItemViewerActivity page = detail.get();
		shown(page).findViewById(R.id.wea_currentGroup).performClick();
		// Tapping the current-conditions group starts a list activity.
		GenericActivity current = startNext(page, GenericActivity.class).get();
		// the list asks for the ad slots the settings show: a listing ad at the bottom only
		assertTrue(((ViewGroup)current.findViewById(R.id.ad_bottom)).getChildAt(0) instanceof XadView);
		assertEquals(View.GONE, current.findViewById(R.id.ad_top).getVisibility());
		ListView rows = (ListView)current.findViewById(R.id.wea_segment_listview);
		// Four rows, with the current condition first and an alert title at position 3.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals("80°", text(rows.getAdapter().getView(0, null, rows), R.id.wea_condition_temp));
		assertEquals("Tornado Watch", text(rows.getAdapter().getView(3, null, rows), R.id.wea_alertlist_title));

		// Tapping the third cell opens the full segment list of seven rows.
		cell(page, 2).performClick();
		GenericActivity segments = startNext(page, GenericActivity.class).get();
		rows = (ListView)segments.findViewById(R.id.wea_segment_listview);
		assertEquals(7, rows.getAdapter().getCount());
		// Pending main-thread work is run before the first visible position is read; after that
		// the list shows the tapped segment, position 2, at its top.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows.getFirstVisiblePosition());
		assertEquals("Tuesday Night", text(rows.getAdapter().getView(2, null, rows), R.id.wea_segment_name));

		shown(page).findViewById(R.id.wea_alert_icon).performClick();
		GenericActivity alerts = startNext(page, GenericActivity.class).get();
		rows = (ListView)alerts.findViewById(R.id.wea_segment_listview);
		// Miami has three alerts, so the alert icon opens a list instead of a dialog.
		assertEquals(3, rows.getAdapter().getCount());
		rows.getAdapter().getView(1, null, rows).performClick();
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Alert", shadowOf(alert).getTitle());
		assertEquals("Flood Warning", text(alert.getWindow().getDecorView(), R.id.wea_alert_title));
		// The description's two parts are joined with a blank line.
		assertEquals("Heavy rain has flooded low lying streets\n\nDo not drive through flooded roads.",
			text(alert.getWindow().getDecorView(), R.id.wea_alert_description));
		// a long description shows once, in parts of 3000 characters
		((LocationAlert)rows.getAdapter().getItem(1)).Description = new String(new char[3500]).replace('\0', 'a');
		shown(page).findViewById(R.id.wea_alert_icon).performClick();
		rows = (ListView)startNext(page, GenericActivity.class).get().findViewById(R.id.wea_segment_listview);
		rows.getAdapter().getView(1, null, rows).performClick();
		ViewGroup lines = (ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.alert_container);
		// 3500 characters split into 3000 and 500: the last two children are the two parts.
		assertEquals(3000, ((TextView)lines.getChildAt(lines.getChildCount() - 2)).length());
		assertEquals(500, ((TextView)lines.getChildAt(lines.getChildCount() - 1)).length());
		assertEquals(7, lines.getChildCount()); // the alert's five lines and the two parts

		// back on the detail, the other location's one alert opens at once
		detail.pause().resume();
		((ContentViewGroup)page.findViewById(R.id.item_pager)).scrollToScreen(0);
		shown(page).findViewById(R.id.wea_alert_icon).performClick();
		// With a single alert no list activity starts; the dialog opens directly.
		assertNull(shadowOf(page).getNextStartedActivity());
		alert = ShadowDialog.getLatestDialog();
		assertEquals("Winter Storm Warning", text(alert.getWindow().getDecorView(), R.id.wea_alert_title));
	}
}
