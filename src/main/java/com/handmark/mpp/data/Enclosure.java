package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An image of an item, fetched on a worker thread and kept in EnclosureImageCache. Type
 * "image-direct" is a plain GET of its URL; "image" goes through the image server, which scales it
 * to the size asked, unless the server is bypassed.
 */
public class Enclosure
{
	private static final String TAG = "mpp:Enclosure";
	private static final ExecutorService mLoader = Executors.newFixedThreadPool(3);

	/**
	 * Told on a worker thread when the image has loaded or failed.
	 */
	public interface ImageReadyListener
	{
		void onImageReady(Enclosure enclosure);

		void onImageError(Enclosure enclosure, int errorCode);
	}

	public View imageView = null;

	private String mType;
	private String mUrl;
	private String mItemId;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mBypassImageServer = false;
	private ImageReadyListener mListener = null;
	private boolean mLoading = false;

	public Enclosure(String type, String url, String itemId)
	{
		mType = type;
		mUrl = url;
		mItemId = itemId;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public String getItemId()
	{
		return mItemId;
	}

	public void setItemId(String itemId)
	{
		mItemId = itemId;
	}

	public void setImageSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public void setBypassImageServer(boolean bypass)
	{
		mBypassImageServer = bypass;
	}

	private String getFetchUrl()
	{
		if (mType.equals("image-direct") || mBypassImageServer || mWidth == 0)
			return mUrl;
		return Configuration.getProperty("image_server_url") + "?w=" + mWidth + "&h=" + mHeight + "&src=" + URLEncoder.encode(mUrl);
	}

	/**
	 * A new bitmap of the cached image, the caller's to recycle; null until the image is in the cache.
	 */
	public Bitmap getBitmap()
	{
		byte[] bytes = EnclosureImageCache.getInstance().getImage(getFetchUrl());
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Starts loading the image for view; (null, null) detaches the listener.
	 */
	public synchronized void setImageReadyListener(ImageReadyListener listener, View view)
	{
		mListener = listener;
		imageView = view;
		if (listener == null || mLoading)
			return;
		mLoading = true;
		mLoader.execute(new Runnable()
		{
			public void run()
			{
				load();
			}
		});
	}

	private void load()
	{
		int code = 200;
		if (getBitmap() == null)
		{
			String url = getFetchUrl();
			try
			{
				byte[] bytes = MppServerBase.fetch(url);
				EnclosureImageCache.getInstance().addImage(url, bytes, true);
			}
			catch (MppServerBase.HttpException e)
			{
				code = e.code;
				Diagnostics.w(TAG, "image failed " + url + " " + code);
			}
			catch (IOException e)
			{
				code = MppServerBase.NETWORK_UNAVAILABLE;
				Diagnostics.w(TAG, "image failed " + url + " " + e);
			}
		}
		ImageReadyListener listener;
		synchronized (this)
		{
			mLoading = false;
			listener = mListener;
		}
		if (listener == null)
			return;
		if (code == 200 && getBitmap() != null)
			listener.onImageReady(this);
		else
			listener.onImageError(this, code);
	}
}
