package com.handmark.express.weather;

import static com.handmark.mpp.AppTestSupport.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.express.data.weather.LocationItem;
import com.handmark.mpp.AppTestSupport;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather channel as a user reaches it, and the app's singletons cleared between tests (they
 * outlive a test in Robolectric's sandbox, and the next launch must start from nothing).
 */
public class WeatherTestSupport
{
	public static void reset() throws Exception
	{
		resetProcess();
		CityGeocoder.addresses.clear();
		CityGeocoder.lookedUpOn = null;
	}

	/**
	 * The main screen on the weather channel, once every saved location has its forecast.
	 */
	public static ActivityController<ContentListActivity> openWeather() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		((NavigatorLayoutBase)main.get().findViewById(R.id.navigator)).setTopGroup("B400");
		waitFor(() -> locations().getItemsCount() > 0 && allParsed());
		return main;
	}

	public static boolean allParsed()
	{
		for (Story story : locations().getItems())
			if (!(story.getParsedContent() instanceof LocationItem))
				return false;
		return true;
	}

	public static BookmarkItem locations()
	{
		return ItemsDataCache.getInstance().getBookmarkItemById("B400");
	}

	public static CustomDataManager.CustomDataHandler handler()
	{
		return CustomDataManager.getInstance().getHandler("[weather]");
	}

	/**
	 * The locations saved by the channel ("WEATHER" preferences), as it saves them.
	 */
	public static String saved()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("WEATHER", Context.MODE_PRIVATE).getString("locations", "");
	}

	public static void save(String locations)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("WEATHER", Context.MODE_PRIVATE).edit().putString("locations", locations).commit();
	}

	public static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/**
	 * The list of the channel page on screen.
	 */
	public static ListView page(Activity main)
	{
		ContentViewGroup pager = (ContentViewGroup)main.findViewById(R.id.content_layout);
		return (ListView)pager.getChildAt(pager.getCurrentScreen());
	}

	/**
	 * The position of a location's row on the page, -1 when it has none.
	 */
	public static int rowOf(ListView list, String id)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Story && ((Story)list.getAdapter().getItem(i)).Id.equals(id))
				return i;
		return -1;
	}

	/**
	 * Location allowed and on, with a fix the device already has.
	 */
	public static void allowLocation()
	{
		AppTestSupport.allowLocation(true);
		LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.3575);
		fix.setLongitude(-71.0637);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	public static Address address(String locality, String adminArea, String postalCode, String... lines)
	{
		Address address = new Address(java.util.Locale.US);
		address.setLocality(locality);
		address.setAdminArea(adminArea);
		address.setPostalCode(postalCode);
		address.setCountryCode("US");
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		return address;
	}

	/**
	 * The platform geocoder of the device: every Geocoder finds the addresses set here.
	 */
	@Implements(Geocoder.class)
	public static class CityGeocoder
	{
		public static final List<Address> addresses = new ArrayList<Address>();
		public static Thread lookedUpOn;

		@Implementation
		protected static boolean isPresent()
		{
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			lookedUpOn = Thread.currentThread();
			return new ArrayList<Address>(addresses);
		}
	}
}
