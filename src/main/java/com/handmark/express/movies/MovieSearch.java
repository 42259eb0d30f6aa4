package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * The movies whose titles have the words of Query, with the theaters near LatLong that show them,
 * into the search cache. The reply is "theaters-N", then per theater its fields, "shows-K" and K
 * show dates; then the movies.
 */
public class MovieSearch extends MoviesSupercall
{
	public String Query = "";
	public String LatLong = "";

	public MovieSearch()
	{
		super("search");
	}

	public int getCallId()
	{
		return 407;
	}

	public void ConstructURL(int CallId, StringBuilder url)
	{
		appendParam(CallId, 1, Query, url);
		appendParam(CallId, 2, LatLong, url);
	}

	boolean readBody(ProxyServerBase ps) throws EOFException
	{
		ArrayList<MovieTheater> theaters = new ArrayList<MovieTheater>();
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
		{
			MovieTheater theater = new MovieTheater(ps);
			theater.ShowDates = readShowdates(ps);
			theaters.add(theater);
		}
		ArrayList<ShowbizMovie> movies = readMovies(ps);
		DataCache cache = DataCache.searchCache();
		cache.clear();
		for (MovieTheater theater : theaters)
			cache.addTheaterItem(theater);
		for (ShowbizMovie movie : movies)
			cache.addMovieItem(movie);
		return true;
	}
}
