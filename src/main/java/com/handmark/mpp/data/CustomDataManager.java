package com.handmark.mpp.data;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.util.LinkedHashMap;

/**
 * The channels whose items a handler of their own makes, found by the attribute of their
 * bookmark. Handlers are created by class name, as the gateway's modules are.
 */
public class CustomDataManager
{
	private static final String TAG = "mpp:CustomDataManager";
	private static CustomDataManager mInstance = null;

	private static final String[][] HANDLERS = {
		{"[weather]", "com.handmark.express.weather.WeatherAdapter"},
		{"[stock]", "com.handmark.express.stocks.StocksAdapter"},
		{"[market]", "com.handmark.express.stocks.IndicesAdapter"},
		{"[horoscopes]", "com.handmark.express.horoscopes.HoroscopesAdapter"},
		{"[boxoffice]", "com.handmark.express.movies.MoviesAdapter"},
		{"[mytheaters]", "com.handmark.express.movies.MoviesAdapter"},
		{"[nowplaying]", "com.handmark.express.movies.MoviesAdapter"},
		{"[nearme]", "com.handmark.express.movies.MoviesAdapter"},
	};

	public interface CustomDataHandler
	{
		void initialize(Context context, String attribute);

		boolean isContentStale();

		boolean UpdateData(ISupportProgress progress);

		void updateAvailableItems(BaseItemsAdapter adapter, boolean refreshData, boolean insertAds);

		String getNoItemsString();

		boolean isEnabled(Object item);

		boolean onItemClicked(Object item);

		boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item);

		boolean onMenuItemSelected(MenuItem menuItem, Object item);

		void configureContainer(ViewGroup container);

		boolean providesContainerSettings();

		View getView(Object item, Context context, int position, View convertView, ViewGroup parent);

		View getDetailView(Object item, Context context, View convertView);

		Dialog onCreateDialog(Context context, int id);

		boolean onPrepareDialog(int id, Dialog dialog);

		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * The handlers whose bookmark is in the lineup, by attribute.
	 */
	private LinkedHashMap<String, CustomDataHandler> mHandlers = new LinkedHashMap<String, CustomDataHandler>();

	public static synchronized CustomDataManager getInstance()
	{
		if (mInstance == null)
			mInstance = new CustomDataManager();
		return mInstance;
	}

	/**
	 * Creates and initializes the handler of each attribute whose bookmark is in the lineup. Run
	 * again once folders arrive, it adds the handlers of the new bookmarks.
	 */
	public synchronized void initialize()
	{
		Context context = Configuration.getApplicationContext();
		for (String[] entry : HANDLERS)
		{
			if (mHandlers.containsKey(entry[0]) || GroupDataCache.getInstance().getBookmarkWithAttribute(entry[0]) == null)
				continue;
			try
			{
				CustomDataHandler handler = (CustomDataHandler)Class.forName(entry[1]).newInstance();
				mHandlers.put(entry[0], handler);
				handler.initialize(context, entry[0]);
			}
			catch (Exception e)
			{
				Diagnostics.w(TAG, "no handler " + entry[1] + ": " + e);
			}
		}
	}

	/**
	 * The handler of a bookmark with these attributes, or null for a plain feed.
	 */
	public synchronized CustomDataHandler getHandler(String attributes)
	{
		if (attributes == null || attributes.length() == 0)
			return null;
		initialize();
		for (String attribute : mHandlers.keySet())
			if (attributes.contains(attribute))
				return mHandlers.get(attribute);
		return null;
	}

	public void requestDataUpdate(String attributes, ISupportProgress progress)
	{
		CustomDataHandler handler = getHandler(attributes);
		if (handler != null)
			handler.UpdateData(progress);
	}
}
