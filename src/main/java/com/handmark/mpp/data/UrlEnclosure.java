package com.handmark.mpp.data;

import android.view.View;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.youtube.server.VideoQuery;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A link of an item that a search finds, as an Enclosure's image is fetched: the query runs on a
 * worker thread and the listener is told there, with the query as the results holder.
 */
public class UrlEnclosure extends Enclosure
{
	private static final String TAG = "mpp:UrlEnclosure";
	private static final ExecutorService mLoader = Executors.newFixedThreadPool(2);

	public interface UrlReadyListener
	{
		void onUrlReady(UrlEnclosure item);

		void onUrlError(UrlEnclosure item, int errorCode);
	}

	private UrlReadyListener mListener = null;
	private VideoQuery mResults = null;

	public UrlEnclosure()
	{
		super("url", "", "");
	}

	/**
	 * The listener is told about the view that shows the link.
	 */
	public synchronized void setUrlReadyListener(UrlReadyListener listener, View view)
	{
		mListener = listener;
		imageView = view;
	}

	public Object getResultsHolder()
	{
		return mResults;
	}

	public void requestUrl(final VideoQuery query)
	{
		mResults = query;
		mLoader.execute(new Runnable()
		{
			public void run()
			{
				int code = 200;
				try
				{
					query.setResults(MppServerBase.fetch(query.getUrl()));
				}
				catch (MppServerBase.HttpException e)
				{
					code = e.code;
				}
				catch (IOException e)
				{
					code = MppServerBase.NETWORK_UNAVAILABLE;
				}
				UrlReadyListener listener;
				synchronized (UrlEnclosure.this)
				{
					listener = mListener;
				}
				if (listener == null)
					return;
				if (code == 200)
					listener.onUrlReady(UrlEnclosure.this);
				else
				{
					Diagnostics.w(TAG, "search failed " + query.getUrl() + " " + code);
					listener.onUrlError(UrlEnclosure.this, code);
				}
			}
		});
	}
}
