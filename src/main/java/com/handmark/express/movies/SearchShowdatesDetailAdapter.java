/*
 * Showdates detail adapter whose getCache returns DataCache.searchCache(), so showdates come from
 * the search results cache.
 */
package com.handmark.express.movies;

import android.content.Context;

public class SearchShowdatesDetailAdapter extends ShowdatesDetailAdapter {

	public SearchShowdatesDetailAdapter(Context ctx, String bookmarkId,
			String itemsOrderString) {
		super(ctx, bookmarkId, itemsOrderString);
	}

	@Override
	protected DataCache getCache() {
		return DataCache.searchCache();
	}	
}
