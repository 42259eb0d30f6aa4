package com.handmark.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils
{
	public static int getPixels(Context context, int dp)
	{
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isHighDensity()
	{
		return Configuration.getApplicationContext().getResources().getDisplayMetrics().density > 1.0f;
	}

	/**
	 * "5 minutes ago" and the like.
	 */
	public static String formatTimeSince(Context context, long now, long then)
	{
		return DateUtils.getRelativeTimeSpanString(then, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * The long date, "Tuesday, December 15, 2026", with the weekday only when bWithDay.
	 */
	public static String formatDateLong(Context context, Date date, boolean bWithDay)
	{
		return new SimpleDateFormat(bWithDay ? "EEEE, MMMM d, yyyy" : "EEE, MMM d").format(date);
	}

	public static boolean isToday(Date date)
	{
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 0 for anything that is not a number.
	 */
	public static int ParseInteger(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static float ParseFloat(String value)
	{
		try
		{
			return Float.parseFloat(value.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Reads "yyyy-MM-dd"; null for anything else.
	 */
	public static Date ParseDate(String value)
	{
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd").parse(value);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/**
	 * The placeholder image of a category's items.
	 */
	public static int getDrawableResource(Context context, String groupId, boolean bThumb)
	{
		return bThumb ? R.drawable.thumb : R.drawable.rss_thumb;
	}

	public static Runnable getNetworkUnavailableToast(final Context context)
	{
		return new Runnable()
		{
			public void run()
			{
				Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * True when the only data connection is a slow 1xRTT one.
	 */
	public static boolean only1xRttAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)Configuration.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT;
	}

	/**
	 * Offers the story to the apps that share text: the short message as subject, then the full
	 * message and the link.
	 */
	public static void ShareCustomStory(Context context, String title, String shortMsg, String fullMsg, String link, String thumbUrl)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shortMsg);
		intent.putExtra(Intent.EXTRA_TEXT, fullMsg + "\n" + link);
		Intent chooser = Intent.createChooser(intent, title);
		if (!(context instanceof android.app.Activity))
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
