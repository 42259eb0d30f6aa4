/*
 * Drives the movies pagers under Robolectric, starting from a main screen launched with a position
 * fix and walking from list rows into item viewers. Each test reaches its screen in the same way:
 * tap a row, take the next started activity with startNext, then read the pager's current page
 * with shown. It then checks texts by view id and the intents that clicks start. Two tests edit
 * the shared DataCache singleton before triggering a refresh or a tap. The edit has to come first
 * so the rebuilt views read the changed data.
 */
package com.handmark.express.movies;

import static com.handmark.express.movies.MoviesTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.SingleTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pagers the movies lists open: a movie's theaters, a theater's movies, a theater's details
 * and a movie's show times at a theater.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesPagersTest
{
	/**
	 * Launches with a fix and waits until now playing lists four movies and my theaters three
	 * theaters, so later taps find their rows by name.
	 */
	private static ContentListActivity located() throws Exception
	{
		final ContentListActivity main = launch(true).get();
		waitFor(() -> names(page(main, NOWPLAYING), ShowbizMovie.class).size() == 4 && names(page(main, MYTHEATERS), MovieTheater.class).size() == 3);
		return main;
	}

	/**
	 * The theater pager of a saved theater, once its movies are listed.
	 */
	private static ItemViewerActivity theater(String name) throws Exception
	{
		ContentListActivity main = located();
		tap(main, MYTHEATERS, MovieTheater.class, name);
		final ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		// Waits until the first row of the movies layout is bound to a ShowbizMovie, so the tests
		// read filled rows rather than a layout still being built.
		waitFor(() -> ((ViewGroup)shown(viewer).findViewById(R.id.movies_layout)).getChildAt(0).getTag() instanceof ShowbizMovie);
		return viewer;
	}

	private static String dayOf(Date date)
	{
		// The pattern gives the full weekday name followed by a comma in the default locale, e.g.
		// a Friday yields "Friday,", the form the dow label is compared against.
		return new SimpleDateFormat("EEEE,").format(date);
	}

	@Test
	public void moviePagerShowsTheDaysWithShowsAndRefreshes() throws Exception
	{
		ContentListActivity main = located();
		tap(main, NOWPLAYING, ShowbizMovie.class, "Midnight Express Lane");
		final ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		final View page = shown(viewer);
		// The first day tab is hidden and the second one checked, which matches the showtimes page
		// opening on the next day further down.
		assertEquals(View.GONE, page.findViewById(R.id.tab0).getVisibility());
		assertTrue(((android.widget.RadioButton)page.findViewById(R.id.tab1)).isChecked());
		final ViewGroup theaters = (ViewGroup)page.findViewById(R.id.theaters_layout);
		assertEquals(1, theaters.getChildCount());
		assertEquals("Grand Cinema 12", text(theaters.getChildAt(0), R.id.name));
		// The show times string is compared verbatim, with the parentheses and the AM/PM markers
		// included.
		assertEquals("(11:00AM),2:00,8:15PM", text(theaters.getChildAt(0), R.id.showdates));

		// The cached show dates of T1 are wiped and the rows removed. The row count getting back
		// to 1 can then only come from the refresh rebuilding the layout.
		DataCache.getInstance().getTheaterById("T1").ShowDates = new ArrayList<MovieShowdate>();
		theaters.removeAllViews();
		viewer.findViewById(R.id.nav_refresh).performClick();
		waitFor(() -> theaters.getChildCount() == 1);

		theaters.getChildAt(0).performClick();
		ItemViewerActivity showtimes = startNext(viewer, ItemViewerActivity.class).get();
		assertEquals(ShowdatesDetailAdapter.class.getName(), showtimes.getIntent().getStringExtra("CUSTOMADAPTER"));
		// 86400000 ms is one day, so the expected label is tomorrow's weekday, e.g. "Tuesday,"
		// when run on a Monday.
		assertEquals(dayOf(new Date(System.currentTimeMillis() + 86400000L)), text(shown(showtimes), R.id.dow));
	}

	@Test
	public void theaterPagerListsTheDaysMoviesAndOpensItsDetails() throws Exception
	{
		ItemViewerActivity viewer = theater("Grand Cinema 12");
		View page = shown(viewer);
		assertEquals("0.1 mi", text(page, R.id.distance));
		ViewGroup movies = (ViewGroup)page.findViewById(R.id.movies_layout);
		// Two movies are listed for this theater's day. The second one's times are read without
		// AM/PM until the last, as the feed gives them.
		assertEquals(2, movies.getChildCount());
		assertEquals("Starfall", text(movies.getChildAt(0), R.id.movie_title));
		assertEquals("1:00,3:30,7:00PM", text(movies.getChildAt(1), R.id.showdates));
		page.findViewById(R.id.theater_details).performClick();
		SingleTaskActivity details = startNext(viewer, SingleTaskActivity.class).get();
		// The details activity is reached through the theater_details button on the theater page,
		// and its name field must show the tapped theater.
		assertEquals("Grand Cinema 12", text(details.findViewById(R.id.mov_theater_name).getRootView(), R.id.mov_theater_name));
	}

	@Test
	public void theaterInfoDialsMapsAndListsPricesAndAmenities() throws Exception
	{
		ItemViewerActivity viewer = theater("Grand Cinema 12");
		shown(viewer).findViewById(R.id.theater_details).performClick();
		SingleTaskActivity details = startNext(viewer, SingleTaskActivity.class).get();
		View root = details.findViewById(R.id.mov_theater_name).getRootView();
		assertEquals("Adult:", text(root, R.id.mov_theater_adultlabel));
		assertEquals("$10.50", text(root, R.id.mov_theater_adult));
		assertEquals("12", text(root, R.id.mov_theater_screens));
		assertEquals("Handicap Access, Listening Devices, Stadium Seating", text(root, R.id.mov_theater_ammenities));
		// getNextStartedActivity takes the next intent off the shadow's queue, so the phone click
		// and the address click are each checked right after their own click.
		root.findViewById(R.id.mov_theater_phone).performClick();
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:919-555-0101", dial.getDataString());
		root.findViewById(R.id.mov_theater_address).performClick();
		// The address goes out as a geo query of comma-joined parts, URL-encoded so that spaces
		// become %20 and commas %2C.
		assertEquals("geo:0,0?q=100%20Fayetteville%20St%2CRaleigh%2CNC%2CUS", shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void showtimesPagesByDayBuyTicketsAtTheShowsTime() throws Exception
	{
		ItemViewerActivity viewer = theater("Grand Cinema 12");
		// a late show listed without minutes
		DataCache.getInstance().getTheaterById("T1").getShowdates("M1", new Date()).get(0).Time += ",11PM";
		((ViewGroup)shown(viewer).findViewById(R.id.movies_layout)).getChildAt(0).performClick();
		// The 11PM time was added to the cached show date before the tap, so the showtimes pager
		// built now includes it.
		ItemViewerActivity showtimes = startNext(viewer, ItemViewerActivity.class).get();
		View page = shown(showtimes);
		// The showtimes pager holds three day pages and opens on today's.
		assertEquals(3, ((ViewGroup)showtimes.findViewById(R.id.item_pager)).getChildCount());
		assertEquals(dayOf(new Date()), text(page, R.id.dow));
		ViewGroup shows = (ViewGroup)page.findViewById(R.id.showdates_layout);
		// The show_time values are 24-hour times with the colon encoded as %3A. The appended
		// "11PM" becomes 23%3A00: an hour without minutes gets ":00" and PM adds 12.
		String[] times = {"10%3A30", "12%3A15", "16%3A45", "21%3A30", "23%3A00"};
		assertEquals(times.length, shows.getChildCount());
		for (int i = 0; i < times.length; i++)
		{
			// Each row's buy button starts a URL. The prefix pins the theater id, the form-encoded
			// theater name (spaces as "+") and the movie id, and the suffix pins that row's time.
			shows.getChildAt(i).findViewById(R.id.buy_tickets).performClick();
			String url = shadowOf(showtimes).getNextStartedActivity().getDataString();
			assertTrue(url, url.startsWith("https://secure.tickets.example/movietickets/purchase.php?house_id=T1&theater_name=Grand+Cinema+12&movie_id=M1"));
			assertTrue(url, url.endsWith("&show_time=" + times[i]));
		}
	}
}
