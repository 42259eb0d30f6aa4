package com.handmark.mpp.widget;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A list adapter over mItems that also observes its data: register it with the data's cache and
 * onChanged tells the lists that show it.
 */
public abstract class BaseCustomListAdapter extends DataSetObserver implements ListAdapter
{
	protected ArrayList<Object> mItems = new ArrayList<Object>();
	protected ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public int getCount()
	{
		return mItems.size();
	}

	public Object getItem(int position)
	{
		return mItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public boolean isEmpty()
	{
		return mItems.isEmpty();
	}

	public boolean areAllItemsEnabled()
	{
		return false;
	}

	/**
	 * Headers can't be picked.
	 */
	public boolean isEnabled(int position)
	{
		return !(mItems.get(position) instanceof GroupSeparator);
	}

	public void registerDataSetObserver(DataSetObserver observer)
	{
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		observers.remove(observer);
	}

	@Override
	public void onChanged()
	{
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers))
			observer.onChanged();
	}
}
