package com.handmark.express.movies;

import android.text.TextUtils;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * The shows of the next days at the theaters of the main cache, or of the near-me cache, and the
 * movies they show. The reply is "theaters-N", then per theater its id, "shows-K" and K show
 * dates; then the movies.
 */
public class MoviesNowPlaying extends MoviesSupercall
{
	private static final String NEARME = "[nearme]";
	private boolean mNearMe;

	public MoviesNowPlaying(boolean nearMe)
	{
		super("nowplaying");
		mNearMe = nearMe;
	}

	private DataCache getCache()
	{
		return mNearMe ? DataCache.nearMe() : DataCache.getInstance();
	}

	public int getCallId()
	{
		return 411;
	}

	public void ConstructURL(int CallId, StringBuilder url)
	{
		DataCache cache = getCache();
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < cache.getTheaterItemCount(); i++)
			ids.add(cache.getTheaterItem(i).ID);
		appendParam(CallId, 1, TextUtils.join(",", ids), url);
	}

	boolean readBody(ProxyServerBase ps) throws EOFException
	{
		DataCache cache = getCache();
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
		{
			MovieTheater theater = cache.getTheaterById(ps.NextToken());
			ArrayList<MovieShowdate> dates = readShowdates(ps);
			if (null != theater)
				theater.ShowDates = dates;
		}
		ArrayList<ShowbizMovie> movies = readMovies(ps);
		cache.clearMovies();
		for (ShowbizMovie movie : movies)
			cache.addMovieItem(movie);
		if (mNearMe)
		{
			// the near me list goes stale a while after this
			Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute(NEARME);
			if (null != bmark)
				ItemsDataCache.getInstance().getBookmarkItemById(bmark.Id).setLastUpdatedNow();
		}
		else
			DataCache.SaveToCache();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		return true;
	}
}
