/*
 * Shows a fixed, ordered set of movies. Each ID in a comma-separated string is looked up in the
 * persistent movie cache, and each movie found is displayed as a PEXMovieItemView.
 */
package com.handmark.express.movies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;

public class MovieDetailAdapter extends BaseItemsAdapter 
{
   public MovieDetailAdapter(Context ctx, String bookmarkId, String itemsOrder)
   {
      super(ctx, bookmarkId, null, 0);
      updateAvailableItems(itemsOrder, false);
   }
   
   protected DataCache getCache()
   {
      return DataCache.getInstance();
   }

   // itemsOrder is a comma-separated list of movie ids
   public void updateAvailableItems(String itemsOrder, boolean bInsertAds)
   {
      // The list is rebuilt from scratch, and IDs not in the cache are skipped. Example: "m1,m9"
      // with only m1 cached yields a single row.
      mItems.clear();

      String[] ids = itemsOrder.split(",");
      for (String id : ids)
      {
         ShowbizMovie item = getCache().getMovieById(id);
         if (item != null)
            mItems.add(item);
      }
   }

   public int getItemViewType(int position)
   {
      return 0;
   }

   public View getView(int position, View convertView, ViewGroup parent) 
   {
      View newView = null;

      Object item = getItem(position);
      
      if (item == null)
      {
         Diagnostics.e("mpp:BaseItemsAdapter", "Item is null at position:" + position);
      }
      else if (item instanceof ShowbizMovie)
      {
         
         // A convertView is reused only when it is already a movie item view; the item, cache and
         // position are then rebound.
         if (convertView != null && convertView instanceof PEXMovieItemView)
            newView = (PEXMovieItemView)convertView;
         else
            newView = new PEXMovieItemView(mContext);
         
         PEXMovieItemView movieView = (PEXMovieItemView)newView;
         movieView.setItem(item);
         movieView.setCache(getCache());
         movieView.initialize(mBookmarkId, "", position, mItems.size() );
      }

      return newView;
   }
}
