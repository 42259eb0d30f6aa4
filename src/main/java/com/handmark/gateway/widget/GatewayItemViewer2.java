/*
 * Groups stories into one opening row of type 6 followed by type 7 rows, reusing the parent's pane
 * rendering and ad placement.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.widget.BaseAdapter;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;

// ******************** GatewayItemViewer2 ********************

public class GatewayItemViewer2 extends GatewayItemViewer1 
{
	public GatewayItemViewer2(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
	}

	// ********** overrides for BaseItemsAdapter **********
	
	@Override
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mItems)
	{
		// The opening row holds one story in portrait, four on a tablet in landscape, and three
		// otherwise; each type 7 row holds three. Action rows pass through without closing the
		// open row. Example: eight stories on a landscape phone give [6: s1-s3], [7: s4-s6], [7:
		// s7, s8].
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		int nextLayout = 6;
		
		for(Object item : mItems)
		{
			if (item instanceof ListActionItem)
			{
				tempItems.add(item);		// Action rows are drawn by the base adapter, not in panes
				continue;
			}
			
			if (curLayout == null)
			{
				curLayout = new LayoutContainer();
				curLayout.layoutType = nextLayout;
				nextLayout = 7;
				
				switch (curLayout.layoutType)
				{
				case 6:
					curLayout.layoutId = R.layout.gateway_layout_6;
					break;
				case 7:
					curLayout.layoutId = R.layout.gateway_layout_7;
					break;
				}
				
				tempItems.add(curLayout);
			}
			
			curLayout.mItems.add(item);
			
			switch (curLayout.layoutType)
			{
			case 6:
				if (mIsPortrait)
					curLayout = null;
				else if (mIsLargeDevice)
				{
					if (curLayout.mItems.size() >= 4)
						curLayout = null;
				}
				else if (curLayout.mItems.size() >= 3)
				{
					curLayout = null;
				}
				break;
				
			default:
				if (curLayout.mItems.size() >= 3)
					curLayout = null;
				break;
			}
		}

		return tempItems;
	}
}
