/*
 * A list adapter whose items are up to three Date values: now, 24 hours later and 48 hours later.
 * A day is kept only when the theater has showings of the movie on it. The theater and movie come
 * from an items-order string of the form "theaterId,movieId", and each row is a
 * PEXShowdatesItemView bound to those IDs.
 */
package com.handmark.express.movies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ItemView;

import java.util.Date;

public class ShowdatesDetailAdapter extends BaseItemsAdapter {
  private static final String TAG = "express:ShowdatesDetailAdapter";
  /**
   * The three dates are fixed when the adapter is built and are exact 24-hour steps, not calendar
   * midnights.
   */
  private Date mToday = new Date();
  private Date mToday_plusday1 = new Date(mToday.getTime() + 1000L * 60 * 60 *24);
  private Date mToday_plusday2 = new Date(mToday.getTime() + 1000L * 60 * 60 *24 * 2);


  private String mTheaterID = "";
  private String mMovieID = "";
  
  
  public ShowdatesDetailAdapter(Context ctx, 
      String bookmarkId, String itemsOrder) {
    super(ctx, bookmarkId, null, 0);
    initHandler();
    updateAvailableItems(itemsOrder, false); 
  }

  protected DataCache getCache() {
    return DataCache.getInstance();
  }

  /**
   * Any string that does not split into exactly two parts leaves the list empty. A theater ID
   * unknown to the cache does the same. For example, "12,345" looks up theater "12" and checks its
   * showdates for movie "345".
   */
  public void updateAvailableItems(String inChannelOrder, boolean bInsertAds) {
    mItems.clear();
    String [] strtheaterANDmovie = inChannelOrder.split(",");
    if (strtheaterANDmovie.length == 2 )
    {
      mTheaterID = strtheaterANDmovie[0];
      mMovieID = strtheaterANDmovie[1];
      
      MovieTheater theater = getCache().getTheaterById(mTheaterID);
      if (theater != null )
      {
        if (theater.getShowdates(mMovieID, mToday).size() > 0)
          mItems.add(mToday);
        if (theater.getShowdates(mMovieID, mToday_plusday1).size() > 0)
          mItems.add(mToday_plusday1);
        if (theater.getShowdates(mMovieID, mToday_plusday2).size() > 0)
          mItems.add(mToday_plusday2);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Object item = getItem(position);
    ItemView newView = null;
    if (item == null) {
      Diagnostics.e(TAG, "Item is null at position:" + position);
    } else if (item instanceof Date) {
      
      // Reuses the recycled view only when it is already a showdates row. Otherwise it builds a
      // new one, and then rebinds the IDs, date and cache on every call.
      if (convertView != null && convertView instanceof PEXShowdatesItemView)
        newView = (PEXShowdatesItemView)convertView;
      else
        newView = new PEXShowdatesItemView(mContext);
      ((PEXShowdatesItemView)newView).setIds(mTheaterID, mMovieID);
      ((PEXShowdatesItemView)newView).setItem(item);
      ((PEXShowdatesItemView)newView).setCache(getCache());
      newView.initialize(mBookmarkId, "", position, mItems.size());
    }
    return newView;
  }

}
