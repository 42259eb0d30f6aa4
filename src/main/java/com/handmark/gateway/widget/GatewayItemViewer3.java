/*
 * Groups stories into type 8 rows of up to three panes each, reusing the parent's rendering and ad
 * placement.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;

// ******************** GatewayItemViewer3 ********************

public class GatewayItemViewer3 extends GatewayItemViewer1 
{
	public GatewayItemViewer3(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
		initHandler();
	}

	// ********** overrides for BaseItemsAdapter **********
	
	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mItems)
	{
		// Items that are not stories, including the no-data action row, are dropped, and null is
		// returned when no story was found. A row is added once it is full, and a partly filled
		// last row is added after the loop, so seven stories give rows of 3, 3 and 1.
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		
		for(Object item : mItems)
		{
			if (curLayout == null)
			{
				curLayout = new LayoutContainer();
				curLayout.layoutType = 8;
				curLayout.layoutId = R.layout.gateway_layout_8;
			}
			
			if (item instanceof Story)
				curLayout.mItems.add(item);
			
			if (curLayout.mItems.size() >= 3)
			{
				tempItems.add(curLayout);
				curLayout = null;
			}
		}

		if (curLayout != null && curLayout.mItems.size() > 0)
			tempItems.add(curLayout);
	
		return tempItems.size() > 0 ? tempItems : null;
	}
}
