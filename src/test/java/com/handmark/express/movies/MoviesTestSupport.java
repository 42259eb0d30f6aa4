/*
 * Shared helpers for the movies tests. They launch the app with or without a last-known GPS
 * location, and find a channel's list in the main pager by bookmark id. They also locate, build or
 * tap a row by its item type and name. Each lookup goes from bookmark id to group index through
 * the NavigatorAdapter, then to the ListView child and its BaseItemsAdapter, so every helper needs
 * the main screen's content pager already laid out.
 */
package com.handmark.express.movies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.handmark.mpp.AppTestSupport;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ListActionItem;
import com.handmark.mpp.widget.NavigatorAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The movies channels as a user meets them: the app started with or without a position fix,
 * and the channels' pages of the main screen.
 */
class MoviesTestSupport
{
	/**
	 * Bookmark ids of the movies channels. list maps each one to its page of the main pager.
	 */
	static final String BOXOFFICE = "B700", MYTHEATERS = "B710", NOWPLAYING = "B720", NEARME = "B730";

	/**
	 * Starts the app as a new process would, the device in Raleigh when located.
	 */
	static ActivityController<ContentListActivity> launch(boolean located) throws Exception
	{
		// The fix is set before the app starts, so the first launch already sees a last-known
		// position.
		if (located)
			locate();
		return AppTestSupport.launchApp();
	}

	static void locate()
	{
		AppTestSupport.allowLocation(true);
		LocationManager manager = (LocationManager)RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.7796);
		fix.setLongitude(-78.6382);
		fix.setTime(System.currentTimeMillis());
		// Only the GPS provider's last-known location is set. A test that needs live updates
		// simulates them itself.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	static ListView list(ContentListActivity main, String bookmarkId)
	{
		ContentViewGroup pager = (ContentViewGroup)main.findViewById(R.id.content_layout);
		// Takes the group index from the navigator adapter and uses it directly as the pager's
		// child position.
		return (ListView)pager.getChildAt(((NavigatorAdapter)pager.getAdapter()).getGroupIndex(bookmarkId));
	}

	static BaseItemsAdapter page(ContentListActivity main, String bookmarkId)
	{
		return (BaseItemsAdapter)list(main, bookmarkId).getAdapter();
	}

	/**
	 * The position of the row of this type and name.
	 */
	static int find(BaseItemsAdapter page, Class<?> type, String name)
	{
		// Matches both type and name, so a theater and a movie sharing a name are told apart. If
		// nothing matches it throws AssertionError naming the missing row.
		for (int i = 0; i < page.getCount(); i++)
		{
			Object item = page.getItem(i);
			if (type.isInstance(item) && name.equals(nameOf(item)))
				return i;
		}
		throw new AssertionError("no " + name);
	}

	static java.util.List<String> names(BaseItemsAdapter page, Class<?> type)
	{
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < page.getCount(); i++)
			if (type.isInstance(page.getItem(i)))
				names.add(nameOf(page.getItem(i)));
		return names;
	}

	/**
	 * Action rows are named by their Id, which is how "ActionMovieSearch" and "ActionAddItem" are
	 * found. Any other item falls back to String.valueOf, so a null item yields "null".
	 */
	static String nameOf(Object item)
	{
		if (item instanceof ShowbizMovie)
			return ((ShowbizMovie)item).Name;
		if (item instanceof MovieTheater)
			return ((MovieTheater)item).Name;
		if (item instanceof BoxOfficeItem)
			return ((BoxOfficeItem)item).Name;
		if (item instanceof ListActionItem)
			return ((ListActionItem)item).Id;
		return String.valueOf(item);
	}

	static View row(ContentListActivity main, String bookmarkId, Class<?> type, String name)
	{
		ListView list = list(main, bookmarkId);
		// Builds the row fresh with a null convert view, so it reflects the adapter's current data
		// rather than a view the list already holds.
		return list.getAdapter().getView(find(page(main, bookmarkId), type, name), null, list);
	}

	static void tap(ContentListActivity main, String bookmarkId, Class<?> type, String name)
	{
		list(main, bookmarkId).performItemClick(null, find(page(main, bookmarkId), type, name), 0);
	}

	/**
	 * The page the pager of an item viewer shows.
	 */
	static View shown(android.app.Activity viewer)
	{
		ContentViewGroup pager = (ContentViewGroup)viewer.findViewById(R.id.item_pager);
		// Uses the pager's current screen index as the child index.
		return pager.getChildAt(pager.getCurrentScreen());
	}

	static String text(View parent, int id)
	{
		// Fails with a ClassCastException if the id names a view that is not a TextView.
		return ((android.widget.TextView)parent.findViewById(id)).getText().toString();
	}
}
