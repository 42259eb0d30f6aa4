/*
 * Movie detail adapter whose getCache override swaps DataCache.nearMe() in for the inherited
 * choice of cache.
 */
package com.handmark.express.movies;

import android.content.Context;

public class NearMeMovieDetailAdapter extends MovieDetailAdapter {
   
   public NearMeMovieDetailAdapter(Context ctx, String contextId, String itemsOrder) {
      super(ctx, contextId, itemsOrder);
   }

   @Override
   protected DataCache getCache() {
      return DataCache.nearMe();
   }
}
