/*
 * Robolectric tests that drive the app's list screen against the local StandInServer, checking
 * results on the shadows of the views, activities and toasts. The video tests check that a badge
 * opens the player with the stream the server resolves, that the player resumes at its paused
 * position, and that a failed lookup shows a status. The ad tests check that a listing ad opens
 * its links and reports clicks, and that ad requests recover after a failed request or while an
 * update is queued. Tests that stop or hold the server undo it in finally, so later tests find it
 * answering again.
 */
package com.handmark.mpp;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Story;
import com.handmark.xad.XadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.HashMap;
import java.util.function.Predicate;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAndAdsTest
{
	/**
	 * Depth-first search in pre-order: a view is tested before its children, so a matching parent
	 * hides any match below it; gives null when nothing in the tree matches.
	 */
	static View find(View view, Predicate<View> test)
	{
		if (test.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = find(((ViewGroup)view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	private static View root(android.app.Activity activity)
	{
		// Starting from the decor view lets find search the whole window, not just the content
		// layout.
		return activity.getWindow().getDecorView();
	}

	@Test
	public void videoBadgePlaysTheStoryVideoAndResumesWhereItPaused() throws Exception
	{
		ContentListActivity main = launchApp().get();
		// The id alone does not single out a row, so the Story in the view's tag picks the badge
		// of S103.
		View badge = find(root(main), v -> v.getId() == R.id.video_image && v.getTag() instanceof Story && ((Story)v.getTag()).Id.equals("S103"));
		badge.performClick();
		// peek leaves the intent queued, unlike getNextStartedActivity, which removes it.
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals("http://news.example/video/s103.mp4", intent.getStringExtra("media_url"));
		ActivityController<VideoViewActivity> player = startNext(main, VideoViewActivity.class);
		VideoView video = player.get().findViewById(R.id.surface_view);
		ShadowVideoView shadow = shadowOf(video);
		waitFor(() -> shadow.getVideoPath() != null);
		// The player's path comes from the server, not from the intent: ContentServer.video finds
		// the lineup item whose video attribute equals the url and answers with /media/<id>.mp4 on
		// the local port, so S103 gives /media/S103.mp4.
		assertEquals("http://127.0.0.1:8391/media/S103.mp4", shadow.getVideoPath());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, player.get().findViewById(R.id.wait_view).getVisibility());
		// Calling the prepared listener by hand plays the part of the player becoming ready, which
		// is what hides the wait view.
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, player.get().findViewById(R.id.wait_view).getVisibility());

		video.seekTo(1500);
		player.pause();
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		// Seeking to 0 while paused checks where the resume position comes from: after resume the
		// position is 1500, so the activity restores the position saved on pause, not the current
		// one.
		video.seekTo(0);
		player.resume();
		assertEquals(1500, video.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	@Test
	public void videoBadgeOfAStoryForAnAppNotInstalledKeepsTheScreen() throws Exception
	{
		ContentListActivity main = launchApp().get();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
		// no activity resolves, so the click runs the app's path for a missing handler.
		shadowOf(main.getApplication()).checkActivities(true);
		View[] badge = new View[1];
		// A one-element array carries the match out of the lambda, which may only capture
		// effectively final locals.
		waitFor(() -> (badge[0] = find(root(main), v -> v.getId() == R.id.video_image && v.getTag() instanceof Story && ((Story)v.getTag()).Id.equals("S202"))) != null);
		badge[0].performClick();
		assertFalse(main.isFinishing());
	}

	@Test
	public void failedVideoLookupShowsTheFailureAndA503TheNetworkToast() throws Exception
	{
		ContentListActivity main = launchApp().get();
		// No lineup item has this video url, so ContentServer.video answers not found and the
		// player must show its failure text.
		Intent intent = new Intent(main, VideoViewActivity.class).putExtra("media_url", "http://news.example/video/unknown.mp4");
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
		TextView status = player.findViewById(R.id.status_msg);
		waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.video_failed), status.getText().toString());
		// While the server still answers, the failure shows only the status text and no toast.
		assertNull(ShadowToast.getLatestToast());

		StandInServer.stop();
		try
		{
			VideoViewActivity offline = Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
			waitFor(() -> offline.findViewById(R.id.status_msg).getVisibility() == View.VISIBLE);
			assertEquals(main.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// Restarted in finally so a failed assertion cannot leave the server down for the next
			// tests.
			StandInServer.start();
		}
	}

	@Test
	public void listingAdBetweenRowsOpensItsLinksAndReportsCallsAndMaps() throws Exception
	{
		ContentListActivity main = launchApp().get();
		XadView ad = (XadView)find(root(main), v -> v instanceof XadView);
		waitFor(() -> ad.findViewById(R.id.name) != null);
		assertEquals("Corner Cafe", ((TextView)ad.findViewById(R.id.name)).getText().toString());
		assertEquals(5, ((ViewGroup)ad.findViewById(R.id.stars_layout)).getChildCount());

		// Each click starts one activity and getNextStartedActivity removes it, so every assertion
		// below reads the intent of the click just before it.
		ad.performClick();
		assertEquals("http://ads.example/l1/profile", shadowOf(main).getNextStartedActivity().getDataString());
		ad.findViewById(R.id.call_contact).performClick();
		assertEquals("tel:919-555-0101", shadowOf(main).getNextStartedActivity().getDataString());
		ad.findViewById(R.id.thumbimage).performClick();
		assertEquals("geo:35.7796,-78.6382?z=20", shadowOf(main).getNextStartedActivity().getDataString());
		// Notifications are keyed "listing:kind,click" with a count: the map and call clicks are
		// each reported, while the click on the ad itself adds no L1:click entry.
		waitFor(() -> server().ads.notifications.containsKey("L1:map,click") && server().ads.notifications.containsKey("L1:call,click"));
		assertEquals(Integer.valueOf(1), server().ads.notifications.get("L1:call,click"));
		assertFalse(server().ads.notifications.containsKey("L1:click"));
	}

	@Test
	public void failedAdRequestLeavesTheAdEmptyUntilTheServerAnswers() throws Exception
	{
		ContentListActivity main = launchApp().get();
		AdvertisingCache.AdvertisingItem item = AdvertisingCache.getInstance().getNextAd("B100", 1);
		StandInServer.stop();
		XadView failed;
		try
		{
			failed = (XadView)item.getView(main);
			waitFor(() -> Thread.activeCount() > 0 && item.isExpired() && failed.getListingContent() == null);
			// Gives the failed request's late work time to finish before the server returns, so
			// the empty-view check below does not race it.
			Thread.sleep(500);
		}
		finally
		{
			StandInServer.start();
		}
		assertEquals(0, failed.getChildCount());
		assertTrue(item.isExpired());
		// A second getView after the restart makes a new request, and the item stops being expired
		// once it is answered.
		XadView retried = (XadView)item.getView(main);
		waitFor(() -> !item.isExpired());
		assertNotNull(retried.getListingContent());
	}

	@Test
	public void newAdRequestWhileAnUpdateIsQueuedShowsTheNewAd() throws Exception
	{
		ContentListActivity main = launchApp().get();
		XadView ad = (XadView)find(root(main), v -> v instanceof XadView);
		waitFor(() -> ad.getListingContent() != null);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(XadView.KEYWORDS, "Technology");
		// Paired with release in finally so a failing check cannot leave /xad/ held for later
		// tests.
		server().hold("/xad/");
		try
		{
			ad.setListingContent(ad.getListingContent());
			ad.requestNewAd(params, "pex");
			// the request's start clears the listing while the update is still queued
			for (int i = 0; i < 2000 && ad.getListingContent() != null; i++)
				Thread.sleep(10);
			// The loop polls up to 2000 times 10 ms, about 20 seconds, before this check.
			assertNull(ad.getListingContent());
			// Running the main looper lets the queued update run after the listing was cleared;
			// the new ad must still appear afterwards.
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			server().release("/xad/");
		}
		// The Technology keywords of the new request lead to the Main Street Computers listing.
		waitFor(() -> find(ad, v -> v instanceof TextView && ((TextView)v).getText().toString().equals("Main Street Computers")) != null);
	}
}
