/*
 * Tests the weather channel's list, staleness refresh, context menu, first-use account creation,
 * the empty-pref response, a listener registered during notification, unparsed rows and the module
 * strip. Shared state is reset before and after each test. Several tests drive
 * SupercallProxyServer and SuperCallAccountMgmt directly on the test thread. Others use the held
 * and released requests of the test server to control timing. Timing is also controlled by idling
 * the main looper for chosen durations.
 */
package com.handmark.express.weather;

import static com.handmark.express.weather.WeatherTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ListActionItem;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTestSupport.CityGeocoder.class)
public class WeatherListTest
{
	@Before
	@After
	public void clear() throws Exception
	{
		reset();
	}

	@Test
	public void listShowsSortedLocationsAndRefreshesWhenStale() throws Exception
	{
		// Saved with Raleigh first, but the rows below come out Miami then Raleigh, so the list
		// sorts by name.
		save("Raleigh+NC+US,Miami+FL+US,");
		ActivityController<ContentListActivity> main = openWeather();
		ListView list = page(main.get());
		ListAdapter adapter = list.getAdapter();
		int at = rowOf(list, "Miami+FL+US");
		assertEquals(at + 1, rowOf(list, "Raleigh+NC+US"));
		View miami = adapter.getView(at, null, list);
		View raleigh = adapter.getView(at + 1, null, list);
		assertEquals("Miami, FL", text(miami, R.id.city_state));
		// the row's text reads on the background the page shows it on
		View back = list;
		// Walks up the parents until one has a background. That background must be a
		// ColorDrawable, or the cast below throws.
		while (back.getBackground() == null)
			back = (View)back.getParent();
		float ink = Color.luminance(((TextView)miami.findViewById(R.id.city_state)).getCurrentTextColor());
		float paper = Color.luminance(((ColorDrawable)back.getBackground()).getColor());
		// Contrast ratio (lighter + 0.05) / (darker + 0.05); for example, white on black gives
		// 1.05 / 0.05 = 21, well above the 4.5 required.
		assertTrue((Math.max(ink, paper) + 0.05f) / (Math.min(ink, paper) + 0.05f) >= 4.5f);
		assertEquals("80°", text(miami, R.id.temperature));
		assertEquals(View.VISIBLE, miami.findViewById(R.id.alert_icon).getVisibility());
		assertEquals("Raleigh, NC", text(raleigh, R.id.city_state));
		assertEquals(View.GONE, raleigh.findViewById(R.id.alert_icon).getVisibility());
		assertEquals("Add Location", ((ListActionItem)adapter.getItem(adapter.getCount() - 1)).Label);
		ImageView icon = (ImageView)raleigh.findViewById(R.id.wea_icon);
		// Icons load asynchronously, so the test waits for the drawable.
		waitFor(() -> icon.getDrawable() != null);

		Story first = locations().getItem("Raleigh+NC+US");
		long fetched = first.getLastUpdated();
		assertFalse(handler().isContentStale());
		// Advances the main looper 16 seconds, sleeps 300 ms for any background work, then idles
		// again. A fresh list must not have fetched anything, so lastUpdated is unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fetched, first.getLastUpdated());

		// A zero limit makes the content stale at once; 15 seconds later both locations must have
		// been fetched again.
		locations().StaleLimit = 0;
		assertTrue(handler().isContentStale());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> first.getLastUpdated() > fetched && locations().getItem("Miami+FL+US").getLastUpdated() > fetched);
	}

	/**
	 * Long-presses the row of a location and picks the context menu's item.
	 */
	private static AlertDialog contextMenu(ListView list, String id, int item)
	{
		// Lays out the list first. getChildAt counts only the visible children, so the row's
		// position is offset by the first visible one.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(rowOf(list, id) - list.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(item);
		return menu;
	}

	@Test
	public void contextMenuSharesAndRemovesALocation() throws Exception
	{
		ActivityController<ContentListActivity> main = openWeather();
		ListView list = page(main.get());
		// Item 1 shares; the menu title is the location with commas.
		assertEquals("Raleigh,NC,US", shadowOf(contextMenu(list, "Raleigh+NC+US", 1)).getTitle());
		Intent share = shadowOf(main.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Raleigh,NC,US - Currently Partly Cloudy 72°.", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Humidity: 40%"));

		// Item 0 removes the location; with it gone, both the cache and the saved list are empty.
		contextMenu(list, "Raleigh+NC+US", 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, locations().getItemsCount());
		assertEquals("", saved());
		// With no locations the "No locations added" row is second to last, ahead of the add row.
		assertEquals("No locations added", ((ListActionItem)list.getAdapter().getItem(list.getAdapter().getCount() - 2)).Label);
	}

	@Test
	public void firstUseMakesTheAccountThenLoadsDefaultAndCurrentLocations() throws Exception
	{
		allowLocation();
		// The geocoder returns Boston, so first use adds it as the current location.
		CityGeocoder.addresses.add(address("Boston", "Massachusetts", "02108", "1 Beacon St", "Boston, MA 02108"));
		openWeather();
		assertTrue(ExpressSettings.getInstance().isAccountCreated("WEATHER"));
		// The default location comes first, then the current location, and both are saved in that
		// order.
		assertEquals("Raleigh+NC+US", locations().getItem(0).Id);
		assertEquals("Boston+MA+US", locations().getItem(1).Id);
		assertEquals("Raleigh+NC+US,Boston+MA+US,", saved());

		// a later start, every location removed: they load again, the address looked up off the main thread
		((WeatherAdapter)handler()).removeLocation(locations().getItem(1));
		((WeatherAdapter)handler()).removeLocation(locations().getItem(0));
		// A new adapter initialized with no locations loads them again; the test waits for the
		// count to return to two.
		new WeatherAdapter().initialize(RuntimeEnvironment.getApplication(), "[weather]");
		waitFor(() -> locations().getItemsCount() == 2);
		// The geocoder recorded the thread of its lookup, which must not be the main thread.
		assertNotEquals(Looper.getMainLooper().getThread(), CityGeocoder.lookedUpOn);
	}

	@Test
	public void eachChannelMakesItsAccountInTurn() throws Exception
	{
		// Return value unused.
		server();
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		// A one-element array, so the anonymous listener can count successes.
		final int[] succeeded = {0};
		SuperCallAccountMgmt.setOnAccountCreateListener(new OnAccountCreateListener()
		{
			public void onCreateSucceeded()
			{
				succeeded[0]++;
			}

			public void onCreateFailed()
			{
			}
		});
		ExpressSettings settings = ExpressSettings.getInstance();
		SupercallProxyServer ps = null;
		for (String channel : new String[] {"WEATHER", "STOCKS"})
		{
			// as each channel's handler starts it
			assertFalse(settings.isAccountCreateInProcess());
			// Marks a creation in progress as a channel handler would, then builds the request and
			// runs it synchronously on the test thread.
			settings.setAccountCreateInProcess(true);
			ps = ProxyServerBase.InitializeAcctMgmtRequest(null);
			SuperCallAccountMgmt.RequestAccountCreate(ps, channel);
			// Allows the request to run even though no account exists yet.
			ps.setAllowNoAccount(true);
			ps.run();
			assertTrue(settings.isAccountCreated(channel));
		}
		// The flag is cleared after the last channel, and both creations reached the listener.
		assertFalse(settings.isAccountCreateInProcess());
		assertEquals(2, succeeded[0]);
		assertEquals("A", settings.getAUID().substring(0, 1));
		// The last run was for STOCKS, so its response content is the two default symbols.
		assertEquals(Arrays.asList("US:IBM", "US:MSFT"), ps.Items.get(0).getResponseContent());
	}

	@Test
	public void anEmptyPrefChannelIsPassedOver() throws Exception
	{
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		// The instance initializer queues a WEATHER account request and feeds the raw response
		// straight to handleResponse.
		SupercallProxyServer ps = new SupercallProxyServer(null)
		{
			{
				SuperCallAccountMgmt.RequestAccountCreate(this, "WEATHER");
				// Fields are separated by "!@~". The count is 2, but the first pref has an empty
				// channel name followed by "x", and the second is weather with Miami.
				handleResponse("<ACC_create>success!@~auid:=A7!@~prefcnt:=2!@~pref:=!@~x!@~pref:=weather!@~Miami+FL+US!@~</ACC_create>!@~"
					.getBytes("ISO-8859-1"));
			}
		};
		assertTrue(ExpressSettings.getInstance().isAccountCreated("WEATHER"));
		// The empty-named pref is passed over, so only Miami ends up in the response content.
		assertEquals(Arrays.asList("Miami+FL+US"), ps.Items.get(0).getResponseContent());
	}

	@Test
	public void aListenerAddedWhileTheAccountsListenersAreToldLetsTheLocationsLoad() throws Exception
	{
		// The account response is held, so the listener below is registered before it arrives.
		server().hold("ACC_create");
		ActivityController<ContentListActivity> main = launchApp();
		final Thread ui = Thread.currentThread();
		final AtomicBoolean told = new AtomicBoolean(), added = new AtomicBoolean();
		OnAccountCreateListener listener = new OnAccountCreateListener()
		{
			public void onCreateSucceeded()
			{
				// told on the request's thread, until the main thread has added its listener or waits to
				told.set(true);
				// Spins on the request's thread until the main thread has registered again or is
				// blocked trying to. This forces the second registration to happen while listeners
				// are being notified.
				while (!added.get() && ui.getState() != Thread.State.BLOCKED)
					Thread.yield();
			}

			public void onCreateFailed()
			{
			}
		};
		SuperCallAccountMgmt.setOnAccountCreateListener(listener);
		server().release("ACC_create");
		waitFor(() -> told.get());
		// as a channel's handler starting on the main thread does
		SuperCallAccountMgmt.setOnAccountCreateListener(listener);
		added.set(true);
		((NavigatorLayoutBase)main.get().findViewById(R.id.navigator)).setTopGroup("B400");
		// The locations must still load and parse after the top group switches to the weather
		// page.
		waitFor(() -> locations().getItemsCount() > 0 && allParsed());
	}

	@Test
	public void unparsedRowFetchesAgainOnTap() throws Exception
	{
		save("Nome+AK+US,");
		ActivityController<ContentListActivity> main = launchApp();
		((NavigatorLayoutBase)main.get().findViewById(R.id.navigator)).setTopGroup("B400");
		// Nome loads with a fetch time but is never parsed.
		waitFor(() -> locations().getItemsCount() == 1 && locations().getItem(0).getLastUpdated() > 0);
		Story nome = locations().getItem(0);
		long fetched = nome.getLastUpdated();
		ListView list = page(main.get());
		int at = rowOf(list, "Nome+AK+US");
		View row = list.getAdapter().getView(at, null, list);
		assertEquals("Nome,AK,US", text(row, R.id.city_state));
		// An unparsed row shows the name with commas and an empty temperature.
		assertEquals("", text(row, R.id.temperature));

		// Tapping the row shows a toast and fetches again; the content stays unparsed and no
		// detail activity starts.
		list.performItemClick(row, at, at);
		assertEquals("Weather not available for this location (yet)", ShadowToast.getTextOfLatestToast());
		waitFor(() -> nome.getLastUpdated() > fetched);
		assertNull(nome.getParsedContent());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void moduleStripShowsTheLocations() throws Exception
	{
		ActivityController<ContentListActivity> main = openWeather();
		ViewAnimator strip = (ViewAnimator)main.get().findViewById(R.id.module_bar);
		// Advances the main looper 15 seconds before the strip is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		ViewGroup cells = null;
		for (int i = 0; i < strip.getChildCount(); i++)
			if (((ContentViewGroup)strip.getChildAt(i)).getAdapter() instanceof ModuleAdapter)
				cells = (ViewGroup)strip.getChildAt(i);
		// One cell for the single default location.
		assertEquals(1, cells.getChildCount());
		assertEquals("Raleigh, NC", text(cells.getChildAt(0), R.id.city_state));

		cells.getChildAt(0).performClick();
		ListView detail = (ListView)((ViewGroup)main.get().findViewById(R.id.module_detail)).getChildAt(0);
		// Tapping a cell fills module_detail with a list holding that location's story.
		assertEquals("Raleigh+NC+US", ((Story)detail.getAdapter().getItem(rowOf(detail, "Raleigh+NC+US"))).Id);
	}
}
