package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * The theaters near LatLong ("lat,long"), or those whose name, city or ZIP has the words of
 * Query. The reply is "theaters-N", then N theaters; the caller keeps what it wants of Theaters.
 */
public class TheaterSearch extends MoviesSupercall
{
	public String LatLong = "";
	public String Query = "";
	public ArrayList<MovieTheater> Theaters = new ArrayList<MovieTheater>();

	public TheaterSearch()
	{
		super("theaters");
	}

	public int getCallId()
	{
		return 410;
	}

	public void ConstructURL(int CallId, StringBuilder url)
	{
		appendParam(CallId, 1, LatLong, url);
		appendParam(CallId, 2, Query, url);
	}

	boolean readBody(ProxyServerBase ps) throws EOFException
	{
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
			Theaters.add(new MovieTheater(ps));
		return true;
	}
}
