/*
 * Showdates detail adapter whose getCache override swaps DataCache.nearMe() in for the inherited
 * choice of cache.
 */
package com.handmark.express.movies;

import android.content.Context;

public class NearMeShowdatesDetailAdapter extends ShowdatesDetailAdapter {
   
   public NearMeShowdatesDetailAdapter(Context ctx, String contextId, String itemsOrder) {
      super(ctx, contextId, itemsOrder);
   }

   @Override
   protected DataCache getCache() {
      return DataCache.nearMe();
   }
}
