/*
 * Tests adding weather locations through the add dialog, both from the city picker and from the
 * device location through the shadowed geocoder. State shared through WeatherTestSupport is reset
 * before and after each test. addDialog taps the page's last row and takes the dialog it shows.
 * opened waits for the started detail activity and reads the name on the page it shows. A failed
 * add keeps the dialog open, and a successful one closes it, opens the new location and appends it
 * to the saved list.
 */
package com.handmark.express.weather;

import static com.handmark.express.weather.WeatherTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs CityGeocoder so that address lookups return the entries of CityGeocoder.addresses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTestSupport.CityGeocoder.class)
public class WeatherAddTest
{
	@Before
	@After
	public void clear() throws Exception
	{
		// Runs both before and after each test, so no test starts with or leaves behind saved
		// locations.
		reset();
	}

	/**
	 * Taps the "Add Location" row, the last of the page. (Robolectric prepares a dialog only when
	 * it is made, so each test uses the dialog through one add that closes it.)
	 */
	private static Dialog addDialog(ListView list)
	{
		int last = list.getAdapter().getCount() - 1;
		// Passes the last position as both the position and the id, with no view.
		list.performItemClick(null, last, last);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The location whose detail page the main screen opened.
	 */
	private static String opened(ActivityController<ContentListActivity> main) throws Exception
	{
		// The detail activity starts after the add completes, so the test waits for it before
		// taking it.
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		ItemViewerActivity detail = startNext(main.get(), ItemViewerActivity.class).get();
		ContentViewGroup pager = (ContentViewGroup)detail.findViewById(R.id.item_pager);
		// The pager holds a page for every location, so the name is read from the page currently
		// on screen.
		return text(pager.getChildAt(pager.getCurrentScreen()), R.id.wea_location_name);
	}

	@Test
	public void cityFromThePickerIsAddedAndOpened() throws Exception
	{
		ActivityController<ContentListActivity> main = openWeather();
		Dialog dialog = addDialog(page(main.get()));

		// a location the forecast server does not know
		dialog.findViewById(R.id.cityPicker).performClick();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		// Hands the dialog a picker result naming a location the forecast server does not know.
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("location", "Atlantis+ZZ+US"));
		TextView message = (TextView)dialog.findViewById(R.id.weather_message);
		waitFor(() -> message.getText().toString().equals("Unable to add location"));
		assertTrue(dialog.isShowing());
		// After the failure the picker button is enabled again, so the user can retry from the
		// same dialog.
		assertTrue(dialog.findViewById(R.id.cityPicker).isEnabled());
		assertNull(locations().getItem("Atlantis+ZZ+US"));
		// The saved list is unchanged and still holds only the default location.
		assertEquals("Raleigh+NC+US,", saved());

		dialog.findViewById(R.id.cityPicker).performClick();
		// Main is paused and stopped while the picker runs, then restarted before the result is
		// delivered, as during real navigation.
		main.pause().stop();
		ActivityController<GenericActivity> picker = startNext(main.get(), GenericActivity.class);
		((ListView)picker.get().findViewById(R.id.pick_list)).performItemClick(null, 1, 1);
		assertTrue(picker.get().isFinishing());
		main.restart().resume();
		// Forwards the picker's own result intent to main, which opens Miami and appends it after
		// Raleigh.
		shadowOf(main.get()).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
		assertEquals("Miami, FL", opened(main));
		assertFalse(dialog.isShowing());
		assertEquals("Raleigh+NC+US,Miami+FL+US,", saved());
	}

	@Test
	public void currentLocationIsAddedWhereTheGeocoderFindsIt() throws Exception
	{
		ActivityController<ContentListActivity> main = openWeather();
		// With location turned off, tapping current location opens the location source settings
		// instead of adding.
		allowLocation(false);
		Dialog dialog = addDialog(page(main.get()));
		dialog.findViewById(R.id.currentLocation).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
		// the click's worker thread posts the dismissal to the main thread before it opens the settings
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		allowLocation();
		// Location is allowed, but the geocoder has no addresses, so the add ends with a toast.
		addDialog(page(main.get())).findViewById(R.id.currentLocation).performClick();
		waitFor(() -> "Unable to determine current address".equals(ShadowToast.getTextOfLatestToast()));

		// a one-line address with the state's full name: the postcode places it
		CityGeocoder.addresses.add(address("Boston", "Massachusetts", "02108", "1 Beacon St, Boston, MA 02108, USA"));
		// A fresh dialog is opened for the retry: the dialog above was dismissed when the settings
		// screen opened.
		dialog = addDialog(page(main.get()));
		dialog.findViewById(R.id.currentLocation).performClick();
		assertEquals("Boston, MA", opened(main));
		assertFalse(dialog.isShowing());
		// Stored under a postcode id, "02108+US", while shown as "Boston, MA".
		assertNotNull(locations().getItem("02108+US"));

		// a second line without a comma: the postcode places it
		CityGeocoder.addresses.clear();
		CityGeocoder.addresses.add(address("Miami", "Florida", "33101", "100 Biscayne Blvd", "Miami FL 33101"));
		addDialog(page(main.get())).findViewById(R.id.currentLocation).performClick();
		assertEquals("Miami, FL", opened(main));
		assertNotNull(locations().getItem("33101+US"));
	}
}
