package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;

import java.io.EOFException;

/**
 * The details of one movie, read into it: genres, advisory, link, director, writer, producer,
 * distributor, release, review, full review, DVD and video release, then "actors-N" and N names.
 */
public class MovieDetails extends MoviesSupercall
{
	private ShowbizMovie mMovie;

	MovieDetails(ShowbizMovie movie)
	{
		super("details");
		mMovie = movie;
	}

	public int getCallId()
	{
		return 406;
	}

	public void ConstructURL(int CallId, StringBuilder url)
	{
		appendParam(CallId, 1, mMovie.ID, url);
	}

	boolean readBody(ProxyServerBase ps) throws EOFException
	{
		mMovie.Genre1 = ps.NextToken();
		mMovie.Genre2 = ps.NextToken();
		mMovie.Advisory = ps.NextToken();
		mMovie.URL = ps.NextToken();
		mMovie.Director = ps.NextToken();
		mMovie.Writer = ps.NextToken();
		mMovie.Producer = ps.NextToken();
		mMovie.Distributor = ps.NextToken();
		mMovie.Release = ps.NextToken();
		mMovie.Review = ps.NextToken();
		mMovie.FullReview = ps.NextToken();
		mMovie.DVDRelease = ps.NextToken();
		mMovie.VideoRelease = ps.NextToken();
		int count = readCount(ps);
		mMovie.mActors.clear();
		for (int i = 0; i < count; i++)
			mMovie.mActors.add(ps.NextToken());
		return true;
	}
}
