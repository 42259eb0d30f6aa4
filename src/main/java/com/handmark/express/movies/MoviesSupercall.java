package com.handmark.express.movies;

import android.net.Uri;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * A movie call of a supercall batch, product "MOV". Its reply section is "error~message~", or
 * "start~" and the call's records: counts as "name-N" tokens, each record's fields in a fixed
 * order.
 */
abstract class MoviesSupercall implements ISupportSupercall
{
	private static final String TAG = "express:MoviesSupercall";
	protected static final String ProductID = "MOV";
	protected static final String Delimiter = "~";
	private String mFeedID;

	MoviesSupercall(String feedId)
	{
		mFeedID = feedId;
	}

	public String getCommand()
	{
		return String.format("%s_%s", ProductID, mFeedID);
	}

	public String getDesc()
	{
		return getCommand();
	}

	public Object getResponseContent()
	{
		return null;
	}

	/**
	 * Appends parameter paramNo of this call, URL-encoded.
	 */
	protected static void appendParam(int callId, int paramNo, String value, StringBuilder url)
	{
		SupercallProxyServer.SupercallURLElement(ProductID, callId, paramNo, url);
		url.append(Uri.encode(value));
	}

	public boolean ProcessResponse(MppServerBase psBase) throws EOFException
	{
		Diagnostics.d(TAG, "ProcessResponse " + getCommand());
		ProxyServerBase ps = (ProxyServerBase) psBase;
		ps.setDelimiter(Delimiter);
		String token = ps.NextToken();
		if (token.indexOf("error") >= 0)
		{
			ps.HandleError(token);
			return false;
		}
		else if (token.indexOf("start") >= 0)
		{
			return readBody(ps);
		}
		return true;
	}

	/**
	 * Reads the records after "start" and stores them.
	 */
	abstract boolean readBody(ProxyServerBase ps) throws EOFException;

	/**
	 * "movies-3" gives 3.
	 */
	static int readCount(ProxyServerBase ps) throws EOFException
	{
		String token = ps.NextToken();
		return Utils.ParseInteger(token.substring(token.indexOf('-') + 1));
	}

	/**
	 * "shows-N", then N show dates.
	 */
	static ArrayList<MovieShowdate> readShowdates(ProxyServerBase ps) throws EOFException
	{
		ArrayList<MovieShowdate> dates = new ArrayList<MovieShowdate>();
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
			dates.add(new MovieShowdate(ps));
		return dates;
	}

	/**
	 * "movies-N", then N movies as the lists show them: id, title, runtime "h:mm", MPAA rating,
	 * stars, release "yyyy-MM-dd", distributor, poster name.
	 */
	static ArrayList<ShowbizMovie> readMovies(ProxyServerBase ps) throws EOFException
	{
		ArrayList<ShowbizMovie> movies = new ArrayList<ShowbizMovie>();
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
		{
			ShowbizMovie movie = new ShowbizMovie();
			movie.ID = ps.NextToken();
			movie.Name = ps.NextToken();
			movie.Runtime = ps.NextToken();
			movie.Rating = ps.NextToken();
			movie.Stars = ps.NextToken();
			movie.Release = ps.NextToken();
			movie.Distributor = ps.NextToken();
			movie.Photo = ps.NextToken();
			movies.add(movie);
		}
		return movies;
	}
}
