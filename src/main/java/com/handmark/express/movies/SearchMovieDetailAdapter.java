/*
 * Movie detail adapter whose getCache returns DataCache.searchCache(), so movies are read from the
 * search results cache.
 */
package com.handmark.express.movies;

import android.content.Context;

public class SearchMovieDetailAdapter extends MovieDetailAdapter {

	public SearchMovieDetailAdapter(Context ctx, String bookmarkId,
			String itemsOrderString) {
		super(ctx, bookmarkId, itemsOrderString);
	}

	@Override
	protected DataCache getCache() {
		return DataCache.searchCache();
	}	
}
