package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One HTTP call, run on its own thread. It tells its ISupportProgress when it starts and when it
 * ends, with 200 for success, 503 when the network or server can't be reached, or the server's
 * own code.
 */
public abstract class MppServerBase implements Runnable
{
	private static final String TAG = "mpp:MppServerBase";
	public static final int OK = 200;
	public static final int NETWORK_UNAVAILABLE = 503;

	private static int mSessionUsage = 0;

	protected ISupportProgress mProgress;
	private int mRetryCount = 1;
	private int mConnectTimeout = 15000;

	public static class HttpException extends IOException
	{
		public final int code;

		public HttpException(int code)
		{
			super("HTTP " + code);
			this.code = code;
		}
	}

	public MppServerBase(ISupportProgress progress)
	{
		mProgress = progress;
	}

	/**
	 * A new session starts counting its calls from zero.
	 */
	public static void clearSessionUsage()
	{
		mSessionUsage = 0;
	}

	public void setRetryCount(int count)
	{
		mRetryCount = count;
	}

	public void setConnectTimeout(int ms)
	{
		mConnectTimeout = ms;
	}

	public abstract int getCallId();

	/**
	 * The URL of the call; an empty one ends the call with no request.
	 */
	protected abstract String ConstructURL();

	/**
	 * Reads the reply body and returns the completion code.
	 */
	protected abstract int handleResponse(byte[] data) throws Exception;

	public void run()
	{
		if (mProgress != null)
			mProgress.onStartProgress(this);
		int code = execute();
		if (mProgress != null)
			mProgress.onFinishedProgress(this, code);
	}

	protected int execute()
	{
		String url = ConstructURL();
		if (url.length() == 0)
			return NETWORK_UNAVAILABLE;
		int code = NETWORK_UNAVAILABLE;
		for (int attempt = 0; attempt < Math.max(1, mRetryCount); attempt++)
		{
			try
			{
				return handleResponse(fetch(url, mConnectTimeout));
			}
			catch (HttpException e)
			{
				code = e.code;
				if (code < 500)
					break;
			}
			catch (IOException e)
			{
				Diagnostics.w(TAG, url + " " + e);
				code = NETWORK_UNAVAILABLE;
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
				return NETWORK_UNAVAILABLE;
			}
		}
		return code;
	}

	public static byte[] fetch(String url) throws IOException
	{
		return fetch(url, 15000);
	}

	/**
	 * GETs the URL and returns the body; any code but 200 throws HttpException.
	 */
	public static byte[] fetch(String url, int connectTimeout) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(30000);
		conn.setRequestProperty("User-Agent", Configuration.getUserAgent());
		try
		{
			int code = conn.getResponseCode();
			if (code != OK)
				throw new HttpException(code);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0)
				bos.write(buffer, 0, n);
			is.close();
			return bos.toByteArray();
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * The content server's URL for a command, with the user, the session's call count and the
	 * client's language.
	 */
	protected static String contentUrl(String command)
	{
		return Configuration.getProperty("content_server_url") + command + "?user=" + encode(AppSettings.getInstance().getUser())
			+ "&su=" + (mSessionUsage++) + "&lang=" + Configuration.getLanguage();
	}

	protected static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (IOException e)
		{
			return value;
		}
	}

	protected static Document parseXml(byte[] data) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}
}
