/*
 * Lists the theaters named in a comma-separated ID string, in the order given. Each ID is looked
 * up in the shared DataCache, and IDs the cache does not know are dropped. Each theater is shown
 * in a PEXTheaterItemView that is reused when the recycled view has that type.
 */
package com.handmark.express.movies;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ItemView;

public class TheaterDetailAdapter extends BaseItemsAdapter {

  public TheaterDetailAdapter(Context ctx, 
      String bookmarkId, String itemsOrder) {
    super(ctx, bookmarkId, null, 0);
    updateAvailableItems(itemsOrder, false); 
  }

  protected DataCache getCache() {
    return DataCache.getInstance();
  }

  /**
   * An empty string splits into one empty ID, and that ID is then dropped as unknown.
   */
  public void updateAvailableItems(String inChannelOrder, boolean bInsertAds) {
    mItems.clear();
    String [] strTheaterIDs = inChannelOrder.split(",");
    for (String strTheaterID : strTheaterIDs) {
    	MovieTheater item = getCache().getTheaterById(strTheaterID);
        if (item != null) {
          mItems.add(item);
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
      Diagnostics.e("mpp:BaseItemsAdapter", "Item is null at position:" + position);
    } else if (item instanceof MovieTheater) {
      
      if (convertView != null && convertView instanceof PEXTheaterItemView)
        newView = (PEXTheaterItemView)convertView;
      else
        newView = new PEXTheaterItemView(mContext);
      ((PEXTheaterItemView)newView).setItem(item);
      ((PEXTheaterItemView)newView).setCache(getCache());
      newView.initialize(mBookmarkId, "", position, mItems.size());
    }
    return newView;
  }
}
