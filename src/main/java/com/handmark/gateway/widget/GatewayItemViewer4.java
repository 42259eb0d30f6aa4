/*
 * Puts every story in its own single-pane type 5 row, reusing the parent's rendering and ad
 * placement.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Story;

import java.util.ArrayList;

// ******************** GatewayItemViewer4 ********************

public class GatewayItemViewer4 extends GatewayItemViewer1 
{
	public GatewayItemViewer4(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
		initHandler();
	}

	// ********** overrides for BaseItemsAdapter **********
	
	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mItems)
	{
		// Items that are not stories are skipped, and the container made for them is kept for the
		// next story rather than added. An empty result is returned as null, which
		// updateAvailableItems turns into an empty list.
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		
		for(Object item : mItems)
		{
			if (curLayout == null)
			{
				curLayout = new LayoutContainer();
				curLayout.layoutType = 5;
				curLayout.layoutId = R.layout.gateway_layout_5;
			}
			
			if (item instanceof Story)
			{
				curLayout.mItems.add(item);
				tempItems.add(curLayout);
				curLayout = null;
			}
		}

		return tempItems.size() > 0 ? tempItems : null;
	}
}
