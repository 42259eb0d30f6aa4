/*
 * Sends the entered text as a movie or theater search call through a supercall proxy request on
 * its own thread, then opens the results screen if the call completed. The proxy reports each
 * finished call to onCommandCompleted and the end of the request to onFinishedProgress; mFound
 * carries success from the first to the second. A MovieSearch fills the search cache in its own
 * readBody, while a TheaterSearch's theaters are copied into that cache here. mSearchType is read
 * in onCreate and decides the call built on each click.
 */
package com.handmark.express.movies;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

/**
 * The search dialog: a movie title, or a theater's name, city or ZIP. The proxy's answer goes into
 * the search cache, and the results screen shows it.
 */
public class MovieSearchController extends BaseActivityController implements View.OnClickListener, ISupportProgress
{
	private static final String TAG = "express:MovieSearchController";

	/**
	 * Travels as its ordinal in the ExtraSearchType extra.
	 */
	public enum SearchType
	{
		MovieSearch, TheaterSearch
	}

	private SearchType mSearchType;
	private String mSearchString = "";
	private boolean mFound = false;

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		// The extra carries the enum's ordinal and defaults to a movie search when absent; an
		// ordinal other than 0 or 1 would throw here.
		mSearchType = SearchType.values()[getIntent().getIntExtra("ExtraSearchType", SearchType.MovieSearch.ordinal())];
		TextView prompt = (TextView) findViewById(R.id.mov_search_prompt);
		prompt.setText(mSearchType == SearchType.MovieSearch ? R.string.search_movies_prompt : R.string.search_theaters_prompt);
		findViewById(R.id.mov_search_go).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		// Trimmed so that blank input sends no request at all.
		mSearchString = ((EditText) findViewById(R.id.mov_search_text)).getText().toString().trim();
		if (0 == mSearchString.length())
			return;
		// Reset on each search so an earlier success cannot open results for a later failed one.
		mFound = false;
		// results are measured from here when the position is known
		GeoLocation loc = LocationUtils.isGeoLocationAvailable() ? LocationUtils.getGeoLocation(getContext()) : null;
		// Without a position the lat/long parameter goes out as an empty string.
		String latLong = null == loc ? "" : loc.toString();
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(this);
		if (mSearchType == SearchType.MovieSearch)
		{
			MovieSearch search = new MovieSearch();
			search.Query = mSearchString;
			search.LatLong = latLong;
			ps.Items.add(search);
		}
		else
		{
			TheaterSearch search = new TheaterSearch();
			search.Query = mSearchString;
			search.LatLong = latLong;
			ps.Items.add(search);
		}
		// The request runs off this thread, which is why onFinishedProgress hands its screen
		// change to runOnUiThread.
		new Thread(ps).start();
	}

	public void onCommandCompleted(ISupportSupercall sc)
	{
		if (sc instanceof TheaterSearch)
		{
			// TheaterSearch only fills its Theaters list, so its results are moved into the
			// cleared search cache here; a MovieSearch has already written the cache itself.
			DataCache cache = DataCache.searchCache();
			cache.clear();
			for (MovieTheater theater : ((TheaterSearch) sc).Theaters)
				cache.addTheaterItem(theater);
		}
		// Set for both call types; an error or account failure leaves it false, so the results
		// screen never opens.
		mFound = true;
	}

	public void onCommandError(ISupportSupercall sc)
	{
	}

	public void onAccountError(MppServerBase ps)
	{
	}

	public void onStartProgress(MppServerBase ps)
	{
		getActivity().onStartProgress(ps);
	}

	/**
	 * A finished search opens its results in place of this dialog.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		getActivity().onFinishedProgress(ps, completionCode);
		Diagnostics.d(TAG, "search " + mSearchString + " " + completionCode);
		// With no completed call the dialog stays open for another try.
		if (!mFound)
			return;
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent(getActivity(), GenericActivity.class);
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.MovieSearchResultsController");
				intent.putExtra("LAYOUT_ID", R.layout.movie_search_results);
				// The type is passed on as an ordinal, the same way onCreate reads it.
				intent.putExtra("ExtraSearchType", mSearchType.ordinal());
				intent.putExtra("ExtraSearchString", mSearchString);
				intent.putExtra("BOOKMARKID", getBookmarkId());
				getActivity().startActivity(intent);
				// Finishing the dialog means going back from the results skips it.
				getActivity().finish();
			}
		});
	}
}
