/*
 * Loads the navigator's bookmarks for a given id and orders them by display index. It then
 * brackets them with a Search entry at the top and a Reading List entry at the bottom.
 */
package com.handmark.gateway.widget;

import android.content.Context;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.widget.NavigatorAdapter;

import java.util.Collections;
import java.util.Comparator;

public class GatewayNavigatorAdapter extends NavigatorAdapter
{
	public GatewayNavigatorAdapter(Context context, String bookmarkId)
	{
		super(context, bookmarkId);
	}
	
	/**
	 * The no-argument refresh does nothing; the list is rebuilt only through the bookmark-id
	 * overload.
	 */
	@Override
	public void updateAvailableItems() {}

	@Override
	public void updateAvailableItems(String bookmarkId)
	{
		super.updateAvailableItems(bookmarkId);
		
		Collections.sort(mItems, new SortPosition());
		
		Bookmark bookmarkSearch = new Bookmark("SEARCH", "Search", "");
		bookmarkSearch.parseColor("000");
		mItems.add(0, bookmarkSearch);
		
		Bookmark bookmarkReadingList = new Bookmark("READINGLIST", "Reading List", "");
		bookmarkReadingList.parseColor("000");
		mItems.add(bookmarkReadingList);
	}
	
	/**
	 * Sorts by ascending display index, casting every element to Bookmark. Equal indices keep
	 * their loaded order, since Collections.sort is stable.
	 */
	class SortPosition implements Comparator<Object>
	{
		@Override
		public int compare(Object object1, Object object2)
		{
			Bookmark bm1 = (Bookmark)object1;
			Bookmark bm2 = (Bookmark)object2;
			
			return (bm1.getDisplayIndex() > bm2.getDisplayIndex()) ? 1 : ((bm1.getDisplayIndex() < bm2.getDisplayIndex()) ? -1 : 0);
		}
	}
}
