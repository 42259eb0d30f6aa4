/*
 * Exercises the movies channel's four lists on the main screen and the DataCache behind them.
 * located launches the app and waits for the box office, now playing and saved-theater lists to
 * fill. Cases tap and long-press rows, switch the sort tabs, run the near-me flow with location
 * first off then on, and check that the cache round-trips through serialization and prunes movies
 * when a theater is removed.
 */
package com.handmark.express.movies;

import static com.handmark.express.movies.MoviesTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.handmark.express.common.ExpressSettings;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The four movies lists of the main screen and the cache they keep.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesListsTest
{
	private static ContentListActivity located() throws Exception
	{
		final ContentListActivity main = launch(true).get();
		// Polls until the three lists reach their expected sizes, since the data arrives after
		// launch.
		waitFor(() -> names(page(main, BOXOFFICE), BoxOfficeItem.class).size() == 4 && names(page(main, NOWPLAYING), ShowbizMovie.class).size() == 4
			&& names(page(main, MYTHEATERS), MovieTheater.class).size() == 3);
		return main;
	}

	@Test
	public void boxOfficeChartOpensTheTappedCachedMovie() throws Exception
	{
		ContentListActivity main = located();
		assertTrue(ExpressSettings.getInstance().isAccountCreated("MOVIES"));
		BaseItemsAdapter page = page(main, BOXOFFICE);
		assertEquals(asList("Iron Orchard", "Starfall", "Midnight Express Lane", "The Quiet Harbor"), names(page, BoxOfficeItem.class));
		// The group selector, which holds the sort tabs, is the chart's only action row.
		assertEquals(asList("ActionGroupSelector"), names(page, ListActionItem.class));
		View row = row(main, BOXOFFICE, BoxOfficeItem.class, "Midnight Express Lane");
		assertEquals("3", text(row, R.id.rank));
		assertEquals("$18.2M", text(row, R.id.earnings));
		// The weeks column stays hidden in the default order; the tab1 case shows it.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.week).getVisibility());
		// not playing at a saved theater
		assertFalse(page.isEnabled(find(page, BoxOfficeItem.class, "Iron Orchard")));
		tap(main, BOXOFFICE, BoxOfficeItem.class, "Starfall");
		ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		assertEquals("Starfall", text(shown(viewer), R.id.movie_title));
	}

	@Test
	public void myTheatersSavesNearbyTheatersAndRemovesOnLongPress() throws Exception
	{
		ContentListActivity main = located();
		BaseItemsAdapter page = page(main, MYTHEATERS);
		assertEquals(asList("Blue Ridge Drive-In", "Crossroads Stadium 20", "Grand Cinema 12"), names(page, MovieTheater.class));
		// The list ends with the "Add Theater" action row.
		ListActionItem add = (ListActionItem)page.getItem(page.getCount() - 1);
		assertEquals("Add Theater", add.Label);
		assertTrue(DataCache.getInstance().getTheaterById("T1").getShowdatesString("M1", new java.util.Date()).length() > 0);

		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// Builds the long-press menu directly, passing the found row's position in the menu info,
		// with a null view and id 0.
		main.onCreateContextMenu(menu, list(main, MYTHEATERS), new AdapterView.AdapterContextMenuInfo(null, find(page, MovieTheater.class, "Blue Ridge Drive-In"), 0));
		assertNotNull(menu.findItem(R.id.mov_theater_details));
		main.onContextItemSelected(menu.findItem(R.id.mov_theater_remove));
		// Polls until the removed theater drops out and the other two keep their order.
		waitFor(() -> names(page(main, MYTHEATERS), MovieTheater.class).equals(asList("Crossroads Stadium 20", "Grand Cinema 12")));

		tap(main, MYTHEATERS, MovieTheater.class, "Grand Cinema 12");
		ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		assertEquals("Grand Cinema 12", text(shown(viewer), R.id.name));
	}

	@Test
	public void nowPlayingListsTheSavedTheatersMoviesUnderTheSearchRow() throws Exception
	{
		ContentListActivity main = located();
		BaseItemsAdapter page = page(main, NOWPLAYING);
		assertEquals("ActionMovieSearch", names(page, ListActionItem.class).get(0));
		// The search row sits above the group selector.
		assertTrue(find(page, ListActionItem.class, "ActionMovieSearch") < find(page, ListActionItem.class, "ActionGroupSelector"));
		assertEquals(asList("Fallen Kites", "Midnight Express Lane", "Starfall", "The Quiet Harbor"), names(page, ShowbizMovie.class));
		View row = row(main, NOWPLAYING, ShowbizMovie.class, "Starfall");
		assertEquals("PG-13", text(row, R.id.rating));
		assertEquals("2 hr 05 min", text(row, R.id.runtime));
		// A four-star rating shows star 4 and draws star 5 with the off drawable.
		assertEquals(View.VISIBLE, row.findViewById(R.id.stars_4).getVisibility());
		assertEquals(R.drawable.rate_star_med_off, shadowOf(((android.widget.ImageView)row.findViewById(R.id.stars_5)).getDrawable()).getCreatedFromResId());
		tap(main, NOWPLAYING, ShowbizMovie.class, "The Quiet Harbor");
		ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		assertEquals("The Quiet Harbor", text(shown(viewer), R.id.movie_title));
	}

	@Test
	public void sortTabsOrderTheChartAndTheMovies() throws Exception
	{
		ContentListActivity main = located();
		// tab1 re-sorts the chart, which brings out rank 2 and a weeks value.
		row(main, BOXOFFICE, ListActionItem.class, "ActionGroupSelector").findViewById(R.id.tab1).performClick();
		waitFor(() -> names(page(main, BOXOFFICE), BoxOfficeItem.class).equals(asList("Iron Orchard", "The Quiet Harbor", "Midnight Express Lane", "Starfall")));
		View row = row(main, BOXOFFICE, BoxOfficeItem.class, "The Quiet Harbor");
		assertEquals("2", text(row, R.id.rank));
		assertEquals("$88.3M", text(row, R.id.earnings));
		assertEquals("6 wks", text(row, R.id.week));

		row(main, NOWPLAYING, ListActionItem.class, "ActionGroupSelector").findViewById(R.id.tab1).performClick();
		waitFor(() -> names(page(main, NOWPLAYING), ShowbizMovie.class).equals(asList("Starfall", "The Quiet Harbor", "Fallen Kites", "Midnight Express Lane")));
		// tab2 gives a third order, and the search row stays first afterwards.
		row(main, NOWPLAYING, ListActionItem.class, "ActionGroupSelector").findViewById(R.id.tab2).performClick();
		waitFor(() -> names(page(main, NOWPLAYING), ShowbizMovie.class).equals(asList("Midnight Express Lane", "Starfall", "The Quiet Harbor", "Fallen Kites")));
		assertEquals("ActionMovieSearch", names(page(main, NOWPLAYING), ListActionItem.class).get(0));
	}

	@Test
	public void nearMeAsksForTheLocationThenListsMoviesNearby() throws Exception
	{
		final ContentListActivity main = launch(false).get();
		NavigatorLayoutBase navigator = (NavigatorLayoutBase)main.findViewById(R.id.navigator);
		// With location off, the stale check opens the system location settings instead of
		// loading.
		allowLocation(false);
		navigator.checkStaleData(main);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		locate();
		// Once located, the same check loads the near-me list: 4 movies from 3 theaters, and the
		// handler is no longer stale.
		navigator.checkStaleData(main);
		waitFor(() -> names(page(main, NEARME), ShowbizMovie.class).size() == 4);
		assertEquals(3, DataCache.nearMe().getTheaterItemCount());
		assertFalse(CustomDataManager.getInstance().getHandler("[nearme]").isContentStale());
		tap(main, NEARME, ShowbizMovie.class, "Fallen Kites");
		ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		// A near-me movie opens with its own detail adapter, named in the intent.
		assertEquals(NearMeMovieDetailAdapter.class.getName(), viewer.getIntent().getStringExtra("CUSTOMADAPTER"));
		assertEquals("Crossroads Stadium 20", text(shown(viewer), R.id.name));
	}

	@Test
	public void mainCacheComesBackFromMoviescacheOnTheNextStart() throws Exception
	{
		located();
		byte[] before = bytes(DataCache.getInstance());
		// Clearing the singleton makes getInstance build a new cache, which must restore the
		// counts, the showtimes and the same serialized bytes.
		DataCache._Instance = null;
		DataCache restarted = DataCache.getInstance();
		assertEquals(4, restarted.getBoxOfficeItemCount());
		assertEquals("(10:30AM),12:15,4:45,9:30PM", restarted.getTheaterById("T1").getShowdatesString("M1", new java.util.Date()));
		assertArrayEquals(before, bytes(restarted));
	}

	@Test
	public void removingATheaterDropsTheMoviesNoOtherTheaterShows() throws Exception
	{
		DataCache cache = new DataCache();
		cache.addTheaterItem(theater("T1", "M1", "M2"));
		// just added from a search: its movie M9 is not cached yet
		cache.addTheaterItem(theater("T2", "M2", "M9"));
		for (String id : new String[] {"M1", "M2"})
		{
			ShowbizMovie movie = new ShowbizMovie();
			movie.ID = id;
			cache.addMovieItem(movie);
		}
		cache.removeTheaterItem(cache.getTheaterById("T1"));
		assertEquals(1, cache.getMovieItemCount());
		assertEquals("M2", cache.getMovieItem(0).ID);
		assertNull(cache.getMovieById("M1"));
	}

	/**
	 * Gives the theater one showdate per movie id, the link the cache follows when it prunes.
	 */
	private static MovieTheater theater(String id, String... movies)
	{
		MovieTheater theater = new MovieTheater();
		theater.ID = id;
		for (String movie : movies)
		{
			MovieShowdate date = new MovieShowdate();
			date.ID = movie;
			theater.ShowDates.add(date);
		}
		return theater;
	}

	/**
	 * Serializes the cache to bytes so two caches can be compared exactly.
	 */
	private static byte[] bytes(DataCache cache) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		cache.Serialize(new DataOutputStream(out));
		return out.toByteArray();
	}
}
