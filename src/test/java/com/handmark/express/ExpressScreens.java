package com.handmark.express;

import static com.handmark.mpp.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user does on the main screen with an express channel's page: finds it, reads its rows,
 * taps, long-presses and opens them.
 */
public class ExpressScreens
{
	/**
	 * The channel brought on screen, and its page (the one whose handler is of this class).
	 */
	public static ListView page(Activity main, String bookmarkId, Class<?> handler)
	{
		((NavigatorLayoutBase)main.findViewById(R.id.navigator)).setTopGroup(bookmarkId);
		ContentViewGroup pager = (ContentViewGroup)main.findViewById(R.id.content_layout);
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			ListView list = (ListView)pager.getChildAt(i);
			Object pageHandler = ((BaseItemsAdapter)list.getAdapter()).getDataHandler();
			if (pageHandler != null && pageHandler.getClass() == handler)
				return list;
		}
		throw new AssertionError("no page of " + handler);
	}

	/**
	 * The rows of the page, ads left out.
	 */
	public static List<Object> rows(ListView list)
	{
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++)
			if (!(list.getItemAtPosition(i) instanceof AdvertisingCache.AdvertisingItem))
				rows.add(list.getItemAtPosition(i));
		return rows;
	}

	private static int position(ListView list, Object row)
	{
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == row)
				return i;
		throw new AssertionError("no row " + row);
	}

	public static void tap(ListView list, Object row)
	{
		int pos = position(list, row);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
	}

	/**
	 * Long-presses the row and picks the menu item.
	 */
	public static void contextMenu(ListView list, Object row, int itemId)
	{
		list.showContextMenuForChild(list.getChildAt(position(list, row) - list.getFirstVisiblePosition()));
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (((MenuItem)menu.getListView().getItemAtPosition(i)).getItemId() == itemId)
			{
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no menu item " + itemId);
	}

	public static ItemViewerActivity open(Activity main, ListView list, Object row)
	{
		tap(list, row);
		return startNext(main, ItemViewerActivity.class).get();
	}

	/**
	 * The page the item viewer shows.
	 */
	public static View detail(ItemViewerActivity viewer)
	{
		ContentViewGroup pager = (ContentViewGroup)viewer.findViewById(R.id.item_pager);
		return pager.getChildAt(pager.getCurrentScreen());
	}

	/**
	 * What the activity offered to share: the text intent inside the chooser.
	 */
	public static Intent shared(Activity activity)
	{
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
