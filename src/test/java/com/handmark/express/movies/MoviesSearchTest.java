/*
 * Exercises the movies search flows under Robolectric: a search dialog opened from a list's action
 * row, the results activity the dialog starts, and what tapping a result opens or saves. The
 * search helper chains tap, startNext and the dialog's text field, and returns the results
 * activity's controller so tests can pause and stop it. Some tests reach into TrailerUrlCache by
 * reflection to clear or inspect its private map. Others hold and release server replies to
 * control the order in which posters and trailers arrive. Saved state is checked by loading a
 * fresh DataCache or TrailerUrlCache from its cache.
 */
package com.handmark.express.movies;

import static com.handmark.express.movies.MoviesTestSupport.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.mpp.AppTestSupport;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.widget.ListActionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Searching movies and theaters, a movie's details and its trailer.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviesSearchTest
{
	/**
	 * Same located start as the pagers test: four now-playing movies and three saved theaters must
	 * be listed before any test taps.
	 */
	private static ContentListActivity located() throws Exception
	{
		final ContentListActivity main = launch(true).get();
		waitFor(() -> names(page(main, NOWPLAYING), ShowbizMovie.class).size() == 4 && names(page(main, MYTHEATERS), MovieTheater.class).size() == 3);
		return main;
	}

	/**
	 * Taps the action row of the list, searches for the words and opens the results.
	 */
	private static ActivityController<GenericActivity> search(ContentListActivity main, String bookmarkId, String action, String words) throws Exception
	{
		tap(main, bookmarkId, ListActionItem.class, action);
		final GenericDialog dialog = startNext(main, GenericDialog.class).get();
		((EditText)dialog.findViewById(R.id.mov_search_text)).setText(words);
		dialog.findViewById(R.id.mov_search_go).performClick();
		// The dialog finishing marks that the search was submitted. Only then is a results
		// activity expected to have been started from it.
		waitFor(() -> dialog.isFinishing());
		// Returns the controller rather than the activity, so callers can drive its lifecycle, as
		// the add-theater test does with pause and stop.
		return startNext(dialog, GenericActivity.class);
	}

	private static ListView results(GenericActivity results)
	{
		return (ListView)results.findViewById(R.id.mov_results_list);
	}

	@Test
	public void searchByTitleOpensTheResultInTheMoviePager() throws Exception
	{
		ContentListActivity main = located();
		GenericActivity results = search(main, NOWPLAYING, "ActionMovieSearch", "starfall").get();
		assertEquals("Results for starfall", text(results.findViewById(R.id.mov_message).getRootView(), R.id.mov_message));
		ListView list = results(results);
		assertEquals(1, list.getAdapter().getCount());
		// The runtime is formatted with zero-padded minutes, e.g. 125 minutes reads "2 hr 05 min".
		assertEquals("2 hr 05 min", text(list.getAdapter().getView(0, null, list), R.id.runtime));
		list.performItemClick(null, 0, 0);
		ItemViewerActivity viewer = startNext(results, ItemViewerActivity.class).get();
		// A search result opens with SearchMovieDetailAdapter rather than the adapter used for
		// list pages. Its theater rows in turn open with SearchShowdatesDetailAdapter.
		assertEquals(SearchMovieDetailAdapter.class.getName(), viewer.getIntent().getStringExtra("CUSTOMADAPTER"));
		ViewGroup theaters = (ViewGroup)shown(viewer).findViewById(R.id.theaters_layout);
		assertEquals("Crossroads Stadium 20", text(theaters.getChildAt(0), R.id.name));
		assertEquals("Grand Cinema 12", text(theaters.getChildAt(1), R.id.name));
		theaters.getChildAt(1).performClick();
		ItemViewerActivity showtimes = startNext(viewer, ItemViewerActivity.class).get();
		assertEquals(SearchShowdatesDetailAdapter.class.getName(), showtimes.getIntent().getStringExtra("CUSTOMADAPTER"));
		assertEquals(4, ((ViewGroup)shown(showtimes).findViewById(R.id.showdates_layout)).getChildCount());
	}

	@Test
	public void addTheaterBySearchSavesItToMyTheaters() throws Exception
	{
		final ContentListActivity main = located();
		ActivityController<GenericActivity> results = search(main, MYTHEATERS, "ActionAddItem", "apex");
		ListView list = results(results.get());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Apex Stadium 14", text(row, R.id.name));
		assertEquals("19.4 mi", text(row, R.id.distance));
		list.performItemClick(null, 0, 0);
		// The toast text signals that the theater was saved. The results activity is expected to
		// finish itself after the tap.
		waitFor(() -> "Theater Added to Favorites".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(results.get().isFinishing());
		// Pausing and stopping the results lets the main screen come back. Only then should my
		// theaters list the new theater and T4's show dates for movie M2 today read "5:00PM".
		results.pause().stop();
		waitFor(() -> names(page(main, MYTHEATERS), MovieTheater.class).contains("Apex Stadium 14")
			&& DataCache.getInstance().getTheaterById("T4").getShowdatesString("M2", new java.util.Date()).equals("5:00PM"));
	}

	@Test
	public void theFirstFixAfterATheaterIsAddedLeavesMyTheatersAsTheUserMadeIt() throws Exception
	{
		// Launched without a fix, so the theater is added before any position is known.
		final ContentListActivity main = launch(false).get();
		ActivityController<GenericActivity> results = search(main, MYTHEATERS, "ActionAddItem", "apex");
		results(results.get()).performItemClick(null, 0, 0);
		results.pause().stop();
		// The fix arrives only after the theater is added, so the location update lands on a my
		// theaters list the user has already changed.
		locate();
		LocationManager manager = (LocationManager)main.getSystemService(Context.LOCATION_SERVICE);
		// The same GPS fix is delivered through both providers, so a listener on either one
		// receives it.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
			shadowOf(manager).simulateLocation(provider, manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		// near me searches at the same fix, and lists its movies only after a second call
		waitFor(() -> names(page(main, NEARME), ShowbizMovie.class).size() == 4);
		// After near me lists its movies, the theater list still holds only the added theater: the
		// fix neither replaced nor extended it.
		assertEquals("Apex Stadium 14", DataCache.getInstance().getTheaterItem(0).Name);
		assertEquals(1, DataCache.getInstance().getTheaterItemCount());
	}

	@Test
	public void searchResultsListTheatersByDistanceAndMoviesByTitle() throws Exception
	{
		ContentListActivity main = located();
		ListView theaters = results(search(main, MYTHEATERS, "ActionAddItem", "stadium").get());
		// Theaters come back nearest first, and movies sorted by title, so "Fallen Kites" comes
		// before "Starfall".
		assertEquals("Crossroads Stadium 20", nameOf(theaters.getAdapter().getItem(0)));
		assertEquals("Apex Stadium 14", nameOf(theaters.getAdapter().getItem(1)));
		ListView movies = results(search(main, NOWPLAYING, "ActionMovieSearch", "fall").get());
		assertEquals("Fallen Kites", nameOf(movies.getAdapter().getItem(0)));
		assertEquals("Starfall", nameOf(movies.getAdapter().getItem(1)));
		// a movie the server gives no runtime
		ListView iron = results(search(main, NOWPLAYING, "ActionMovieSearch", "iron").get());
		// A movie without a runtime gets an empty runtime text rather than a formatted zero.
		assertEquals("", text(iron.getAdapter().getView(0, null, iron), R.id.runtime));
	}

	@Test
	public void aResultRowReusedForAnotherMovieShowsAndPlaysThatMovie() throws Exception
	{
		// no list shows a movie yet, and no trailer is known, as in a new process
		ContentListActivity main = launch(false).get();
		// Reflection empties the trailer cache's private map on its singleton, so no movie starts
		// with a known trailer.
		Field instance = TrailerUrlCache.class.getDeclaredField("_Instance");
		Field map = TrailerUrlCache.class.getDeclaredField("mCache");
		instance.setAccessible(true);
		map.setAccessible(true);
		((Map<?, ?>)map.get(instance.get(null))).clear();
		// Fallen Kites's poster and trailer are on their way while its row is reused for Starfall
		server().hold("p1=kites");
		server().hold("Fallen");
		// The finally block releases both held replies, so a failed assertion does not leave them
		// held for later tests.
		try
		{
			GenericActivity results = search(main, NOWPLAYING, "ActionMovieSearch", "fall").get();
			final ListView list = results(results);
			// the bottom ad's reply shrinks the list, which binds its rows anew, so the rows are taken once the ad shows
			final ViewGroup ad = (ViewGroup)results.findViewById(R.id.ad_bottom);
			waitFor(() -> list.getChildCount() == 2 && ((ViewGroup)ad.getChildAt(0)).getChildCount() > 0);
			// Row 0 is the Fallen Kites row, since results are sorted by title, and its trailer
			// badge is kept to click later.
			View row = list.getChildAt(0);
			final View badge = row.findViewById(R.id.trailer);
			// Only the reply matching "Fallen" is released here. The Kites poster stays held until
			// after the row has been reused.
			server().release("Fallen");
			// Starfall's poster is cached and its posted update has let go of the row it was bound to
			final Enclosure starfallPoster = DataCache.searchCache().getMovieById("M1").getPoster();
			waitFor(() -> badge.hasOnClickListeners() && TrailerUrlCache.getTrailerUrl("M1").length() > 0
				&& starfallPoster.getBitmap() != null && starfallPoster.imageView == null);
			// Rebinding row 0's view to position 1 reuses it for Starfall, as a scrolling list
			// would.
			list.getAdapter().getView(1, row, list);
			ImageView poster = (ImageView)row.findViewById(R.id.poster);
			Drawable starfall = poster.getDrawable();
			final Enclosure kites = DataCache.searchCache().getMovieById("M4").getPoster();
			server().release("p1=kites");
			// Once the late Kites poster has let go of its image view, the row must still show
			// Starfall's drawable and the badge must play Starfall's trailer.
			waitFor(() -> kites.imageView == null);
			assertSame(starfall, poster.getDrawable());
			badge.performClick();
			assertEquals("https://video.example/watch?v=starfall1", shadowOf(results).getNextStartedActivity().getDataString());
		}
		finally
		{
			server().release("p1=kites");
			server().release("Fallen");
		}
	}

	@Test
	public void movieDetailsAreFetchedShownAndSaved() throws Exception
	{
		ContentListActivity main = located();
		tap(main, NOWPLAYING, ShowbizMovie.class, "Starfall");
		ItemViewerActivity viewer = startNext(main, ItemViewerActivity.class).get();
		shown(viewer).findViewById(R.id.to_details).performClick();
		GenericActivity details = startNext(viewer, GenericActivity.class).get();
		final View root = details.findViewById(R.id.mov_detail_cast).getRootView();
		waitFor(() -> text(root, R.id.mov_detail_cast).equals("Cast: Maya Cole, Jonah Pike, Rita Vance")
			&& ((ImageView)root.findViewById(R.id.poster)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Genre: Science Fiction, Adventure", text(root, R.id.mov_detail_genre));
		assertEquals("Director: Ada Brennan", text(root, R.id.mov_detail_director));
		assertTrue(text(root, R.id.mov_detail_review).endsWith("with a crew worth following."));
		// A new DataCache loaded from the cache proves the fetched details were written, not only
		// shown. This is polled because the saving is waited on rather than assumed to be done.
		waitFor(() -> {
			DataCache saved = new DataCache();
			saved.LoadFromCache();
			return saved.getMovieById("M1") != null && saved.getMovieById("M1").Director.equals("Ada Brennan");
		});
	}

	@Test
	public void trailerFoundForAMovieShowsTheBadgeAndPlays() throws Exception
	{
		ContentListActivity main = located();
		row(main, NOWPLAYING, ShowbizMovie.class, "Starfall");
		waitFor(() -> TrailerUrlCache.getTrailerUrl("M1").length() > 0);
		// The row is built again after the trailer URL is cached, and this rebuilt row is the one
		// expected to show the trailer badge.
		View row = row(main, NOWPLAYING, ShowbizMovie.class, "Starfall");
		assertEquals(View.VISIBLE, row.findViewById(R.id.trailer).getVisibility());
		row.findViewById(R.id.poster_container).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://video.example/watch?v=starfall1", play.getDataString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void trailerCacheKeepsTheFirstUrlInItsFile() throws Exception
	{
		// Resets the process state and sets the application context before the static addTrailer
		// calls write the cache.
		AppTestSupport.resetProcess();
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		TrailerUrlCache.addTrailer("M42", "https://video.example/watch?v=a");
		TrailerUrlCache.addTrailer("M42", "https://video.example/watch?v=b");
		TrailerUrlCache reloaded = new TrailerUrlCache();
		Field map = TrailerUrlCache.class.getDeclaredField("mCache");
		map.setAccessible(true);
		// The reloaded instance gets an empty HashMap by reflection, so LoadFromCache fills it
		// only from the file. The file must keep the first URL for M42, a, although b was added
		// second.
		map.set(reloaded, new HashMap<String, String>());
		assertTrue(reloaded.LoadFromCache());
		assertEquals("https://video.example/watch?v=a", ((Map<String, String>)map.get(reloaded)).get("M42"));
	}
}
