package com.handmark.mpp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.handmark.mpp.VideoViewActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;

/**
 * Opens what an item points to in the app that shows it.
 */
public class ContentUtils
{
	private static void view(Context context, String uri)
	{
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	private static void start(Context context, Intent intent)
	{
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * A video story opens at its video link, any other at its own.
	 */
	public static void openInBrowser(Context context, Story story)
	{
		view(context, story.getVideoUrl().length() > 0 ? story.getVideoUrl() : story.Link);
	}

	public static void playVideo(Context context, String url)
	{
		Intent intent = new Intent(context, VideoViewActivity.class);
		intent.putExtra("media_url", url);
		context.startActivity(intent);
	}

	public static void dialPhone(String phone)
	{
		start(Configuration.getActivityContext(), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static void mapAddress(String address)
	{
		view(Configuration.getActivityContext(), "geo:0,0?q=" + Uri.encode(address));
	}
}
