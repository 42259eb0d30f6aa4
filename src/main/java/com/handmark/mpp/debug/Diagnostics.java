/*
 * Thin static wrappers that pass each tag and message on to the matching android.util.Log level.
 */
package com.handmark.mpp.debug;

import android.util.Log;

/**
 * Static logger over android.util.Log, used with a "area:Class" tag throughout the app.
 */
public class Diagnostics
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg)
	{
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void w(String tag, Throwable t)
	{
		Log.w(tag, t);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable t)
	{
		// String.valueOf turns a null exception message into the text "null".
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}
}
