package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.data.ItemsDataCache;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * The weekend box office chart, kept in the main cache: "movies-N", then N chart entries.
 */
public class BoxOffice extends MoviesSupercall
{
	public BoxOffice()
	{
		super("boxoffice");
	}

	public int getCallId()
	{
		return 405;
	}

	public void ConstructURL(int CallId, StringBuilder url)
	{
	}

	boolean readBody(ProxyServerBase ps) throws EOFException
	{
		ArrayList<BoxOfficeItem> items = new ArrayList<BoxOfficeItem>();
		int count = readCount(ps);
		for (int i = 0; i < count; i++)
			items.add(new BoxOfficeItem(ps));
		DataCache cache = DataCache.getInstance();
		// one chart at a time: the account's listener and its request may both ask for it at once
		synchronized (cache.mBoxOfficeItems)
		{
			cache.clearBoxOfficeItems();
			for (BoxOfficeItem item : items)
				cache.addBoxOfficeItem(item);
		}
		DataCache.SaveToCache();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		return true;
	}
}
