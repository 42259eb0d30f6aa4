package com.handmark.express.movies;

import com.handmark.express.common.NoAccountException;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.debug.Diagnostics;

/**
 * The proxy's URL of a movie's poster, "mov_poster" with the poster name; the reply is the image.
 */
public class PosterImage extends ProxyServerBase
{
	private static final String Command = "mov_poster";

	public PosterImage()
	{
		super(null);
		mBasePage = "express30_movies.php?";
	}

	/**
	 * "" without an account.
	 */
	public String getURL(String photo)
	{
		try
		{
			return ConstructURL() + ConstructCommonURLComponents(Command) + "&p1=" + encode(photo);
		}
		catch (NoAccountException e)
		{
			Diagnostics.e("express:ProxyServerBase", "No account");
			return "";
		}
	}
}
