/*
 * Robolectric tests that drive the main screen from a fresh launch, using synthesized touches,
 * presses and back keys, then check headers, pager positions, visible panels, started intents and
 * server-side state. The helpers at the top find views (header, pager, page, pane, find), build
 * gestures (touch, fling, pinch, press), send back, and read the next started intent. Tests that
 * call recreate() reread main.get(), because the controller swaps in a new activity instance and
 * the old views are gone. Wherever a view must first load or lay out, the tests go through waitFor
 * before they read or touch it.
 */
package com.handmark.gateway;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.gateway.controller.GatewayGuide;
import com.handmark.gateway.controller.GatewayPlaymode;
import com.handmark.gateway.controller.GatewayReadinglist;
import com.handmark.gateway.controller.GatewaySearch;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.gateway.modules.GatewayModule;
import com.handmark.gateway.modules.ModuleAdapter;
import com.handmark.gateway.modules.ModuleCallback;
import com.handmark.gateway.modules.ModuleListAdapter;
import com.handmark.gateway.widget.GatewayNavigator;
import com.handmark.gateway.widget.GatewayItemViewer2;
import com.handmark.gateway.widget.GatewayItemViewer3;
import com.handmark.gateway.widget.GatewayItemViewer4;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.NewsWidgetLarge;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.VideoViewActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The main screen's jobs, each from the app's first start with the stand-in servers running.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	static String header(ContentListActivity a)
	{
		return ((TextView)a.findViewById(R.id.channel_name)).getText().toString();
	}

	/**
	 * The pager holds one child per page. Its current screen index is the position the tests
	 * compare, with screen 0 being Search.
	 */
	static ContentViewGroup pager(ContentListActivity a)
	{
		return (ContentViewGroup)a.findViewById(R.id.content_layout);
	}

	/**
	 * The list on the pager screen of a channel, laid out.
	 */
	static ListView page(ContentListActivity a, String channelId) throws Exception
	{
		ContentViewGroup pager = pager(a);
		// Child i of the pager is taken to show adapter item i, a Bookmark, so a matching bookmark
		// id picks out its page view.
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			if (((Bookmark)pager.getAdapter().getItem(i)).Id.equals(channelId))
				return (ListView)pager.getChildAt(i);
		// A missing channel fails the test with its id rather than returning null.
		throw new AssertionError("no page " + channelId);
	}

	/**
	 * The pane that shows a story's title in a list, once laid out.
	 */
	static View pane(final ListView list, final String title) throws Exception
	{
		// A one-element array lets the lambda store the match while it tests for it, since lambdas
		// can only capture effectively final locals.
		final View[] found = new View[1];
		waitFor(() -> (found[0] = find(list, title)) != null);
		// Returns the row that holds the title, so callers can click the row or reach siblings
		// such as image or video_image by id.
		return (View)found[0].getParent();
	}

	/**
	 * Searches depth first and checks a view before its children, returning the first exact, shown
	 * match in child order, or null. The isShown check keeps text on hidden or gone panels from
	 * matching.
	 */
	static View find(View view, String text)
	{
		if (view instanceof TextView && ((TextView)view).getText().toString().equals(text) && view.isShown())
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				View found = find(((ViewGroup)view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void touch(View view, int action, long down, float... xy)
	{
		// xy holds one x, y pair per pointer. Integer division drops an odd trailing value, so
		// five numbers give two pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Every event of a gesture shares the same down time, so the view reads them as one
		// stroke. The trailing arguments set meta and button state to 0, precision to 1, and
		// device, edge flags, source and flags to 0.
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// The sleep moves the clock on, so each following event carries a later event time and the
		// stroke has a measurable speed.
		SystemClock.sleep(10);
	}

	/**
	 * A quick stroke from the middle of the view by dx, dy.
	 */
	static void fling(View view, float dx, float dy)
	{
		long down = SystemClock.uptimeMillis();
		// Sends five events: a down at i 0, moves at i 1 to 3, and an up at i 4, stepping a
		// quarter of the stroke each time. For dx -200, x runs 160, 110, 60, 10, -40 while y stays
		// at 200.
		for (int i = 0; i <= 4; i++)
			touch(view, i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, 160 + dx * i / 4, 200 + dy * i / 4);
	}

	/**
	 * Two fingers start 40 px apart and spread 60 px each per step. After four steps they sit at
	 * -100 and 420, which is where they lift.
	 */
	static void pinch(View view)
	{
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, 140, 200);
		// Shifting index 1 into the pointer-index bits marks the second pointer as the one going
		// down.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 140, 200, 180, 200);
		for (int i = 1; i <= 4; i++)
			touch(view, MotionEvent.ACTION_MOVE, down, 140 - 60 * i, 200, 180 + 60 * i, 200);
		// The second pointer lifts while both pointers are still listed. The final up then carries
		// only the first pointer.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, -100, 200, 420, 200);
		touch(view, MotionEvent.ACTION_UP, down, -100, 200);
	}

	/**
	 * A finger on the view at x, y through the window, lifted after ms.
	 */
	static void press(Activity a, View view, float x, float y, long ms)
	{
		int[] at = new int[2];
		// The view's offset in its window is added to x, y, and the event goes to the activity. It
		// therefore travels the whole window hierarchy as a real finger would, and anything lying
		// on top can take it.
		view.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// Moving the main looper on by ms runs any timers due in that time before the up arrives.
		// A 1000 ms hold lets the platform's long-press timeout pass, while 50 ms ends as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
	}

	static void back(ContentListActivity a)
	{
		// Sends both halves of the key, since back is handled as a complete press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static boolean shown(ContentListActivity a, int id)
	{
		// Only VISIBLE counts, so INVISIBLE and GONE both give false. The id must exist in the
		// current layout.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static Intent next(ContentListActivity a)
	{
		// Robolectric removes each intent as it is read, so repeated calls walk the queue of
		// started activities and return null once it is empty.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void channelHomeShowsTheFirstChannelAndKeepsAnOpenOverlay() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		ContentListActivity a = main.get();
		assertEquals("TOP NEWS", header(a));
		// The navigator's background is expected to be this opaque ARGB color.
		assertEquals(0xFF2050F0, ((ColorDrawable)a.findViewById(R.id.navigator).getBackground()).getColor());
		// Screen 1 is the first channel, because Search takes screen 0.
		assertEquals(1, pager(a).getCurrentScreen());
		assertEquals("B100", AppSettings.getInstance().getTopBookmark());

		a.findViewById(R.id.channel_overlay).performClick();
		// recreate() rebuilds the activity. The channel list that was opened before must come back
		// still open.
		main.recreate();
		a = main.get();
		assertTrue(shown(a, R.id.channel_list));
		assertTrue(shown(a, R.id.edit_channel));
		assertEquals("TOP NEWS", header(a));
		// The first back only closes the list, so the activity must not finish.
		back(a);
		assertFalse(shown(a, R.id.channel_list));
		assertFalse(a.isFinishing());

		// A downward stroke opens the guide. Its child 1 is the channel list, the same list the
		// guide tests use.
		fling(pager(a), 0, 200);
		main.recreate();
		a = main.get();
		assertTrue(shown(a, R.id.channel_guide_layout));
		assertNotNull(pane((ListView)((ViewGroup)a.findViewById(R.id.channel_lists_container)).getChildAt(1), "Technology"));
		back(a);
		touch(a.findViewById(R.id.channel_pip), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 10, 10);
		main.recreate();
		a = main.get();
		assertTrue(shown(a, R.id.channel_remote));
		final View remote = a.findViewById(R.id.channel_remote);
		// The remote counts as laid out once it is wider than 200 px. useRemote waits the same
		// way.
		waitFor(() -> remote.getWidth() > 200);
		back(a);
		assertFalse(shown(a, R.id.channel_remote));
		// With nothing left open, back finishes the activity.
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void channelPagesShowTheirStoriesAsTiles() throws Exception
	{
		ContentListActivity a = launchApp().get();
		// Search, the channels of the lineup, the reading list
		assertEquals(GroupDataCache.getInstance().getChildBookmarks("G000").size() + 2, pager(a).getChildCount());
		assertTrue(page(a, "SEARCH").getAdapter() instanceof GatewayItemViewer3);
		assertTrue(page(a, "READINGLIST").getAdapter() instanceof GatewayItemViewer4);
		assertTrue(page(a, "B300").getAdapter() instanceof GatewayItemViewer2);

		ListView news = page(a, "B100");
		final ImageView image = (ImageView)pane(news, "City council approves new transit plan").findViewById(R.id.image);
		// Story images load asynchronously, so the test waits for the drawable.
		waitFor(() -> image.getDrawable() != null);
		assertEquals(View.VISIBLE, pane(news, "Watch: the mayor's address").findViewById(R.id.video_image).getVisibility());
		assertEquals(View.GONE, pane(news, "Storm brings heavy rain to the coast").findViewById(R.id.video_image).getVisibility());
		assertNotNull(pane(page(a, "B300"), "Autumn in the hills"));
	}

	@Test
	public void storyImagesShowAgainWhenTheScreenIsRebuiltAndOnTheWidget() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		// Two passes check the image, and each ends in a recreate. The second pass checks the
		// rebuilt screen, and the widget is then built from a third instance.
		for (int i = 0; i < 2; i++)
		{
			final ImageView image = (ImageView)pane(page(main.get(), "B100"), "Watch: the mayor's address").findViewById(R.id.image);
			waitFor(() -> image.getDrawable() != null);
			main.recreate();
		}
		// the tiles recycle the bitmaps they were given; the widget's is its own
		int id = shadowOf(AppWidgetManager.getInstance(main.get())).createWidget(NewsWidgetLarge.class, R.layout.widget_initial);
		// Binds the new widget id to the B100 channel before the widget's views are built.
		WidgetDataCache.getInstance().setCategoryId(id, "B100", NewsWidgetLarge.class.getName());
		// The widget's views are applied with no parent, giving a standalone view tree whose
		// headline bitmap can be inspected.
		View widget = NewsWidgetLarge.buildUpdate(main.get(), id, 0, false).apply(main.get(), null);
		assertFalse(((BitmapDrawable)((ImageView)widget.findViewById(R.id.headline_image)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void swipesAndPinchOnThePagerNavigate() throws Exception
	{
		ContentListActivity a = launchApp().get();
		fling(pager(a), -200, 0);
		assertEquals(pager(a).getChildCount() - 1, pager(a).getCurrentScreen());
		assertEquals("READING LIST", header(a));
		fling(pager(a), 200, 0);
		assertEquals(0, pager(a).getCurrentScreen());
		assertEquals("SEARCH", header(a));
		fling(pager(a), 0, -200);
		assertTrue(shown(a, R.id.channel_info_layout));
		fling(pager(a), 0, 200);
		assertTrue(shown(a, R.id.channel_guide_layout));
		back(a);
		// The pager is back on screen 0, so the pinch starts play mode with SEARCH as its
		// bookmark.
		pinch(pager(a));
		Intent play = next(a);
		assertEquals(GatewayPlaymode.class.getName(), play.getComponent().getClassName());
		assertEquals("SEARCH", play.getStringExtra("BOOKMARKID"));
	}

	@Test
	public void tappingAStoryOpensItAndPagesThroughTheChannel() throws Exception
	{
		ContentListActivity a = launchApp().get();
		ListView news = page(a, "B100");
		pane(news, "City council approves new transit plan").performClick();
		ItemViewerActivity viewer = startNext(a, ItemViewerActivity.class).get();
		assertNotNull(find(viewer.getWindow().getDecorView(), "City council approves new transit plan"));
		// In the viewer, a left stroke moves to screen 1, which shows the next story of the
		// channel.
		fling(viewer.findViewById(R.id.item_pager), -200, 0);
		assertEquals(1, ((ContentViewGroup)viewer.findViewById(R.id.item_pager)).getCurrentScreen());
		assertNotNull(find(viewer.findViewById(R.id.item_pager), "Storm brings heavy rain to the coast"));

		// Tapping a video tile's icon starts the video player and passes the story's media URL as
		// an extra.
		pane(news, "Watch: the mayor's address").findViewById(R.id.video_image).performClick();
		Intent video = next(a);
		assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://news.example/video/s103.mp4", video.getStringExtra("media_url"));

		pane(news, "Photo: sunrise over the harbor").performClick();
		ImageViewerActivity photo = startNext(a, ImageViewerActivity.class).get();
		assertEquals("Photo: sunrise over the harbor", ((TextView)photo.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void longPressOnAStorySharesIt() throws Exception
	{
		ContentListActivity a = launchApp().get();
		// A 1000 ms hold brings up the story's long-press menu.
		press(a, pane(page(a, "B100"), "Schools to open late on Monday"), 10, 10, 1000);
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		// The story's title heads the menu.
		assertNotNull(find(menu.getListView(), "Schools to open late on Monday"));
		// Item 1 is Share, and item 0 holds the story's title.
		assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
		menu.performItemClick(1);
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual SEND intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Schools to open late on Monday", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void pagesShowWhatChangedWhileTheScreenWasAway() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		ContentListActivity a = main.get();
		pane(page(a, "B100"), "Storm brings heavy rain to the coast").performClick();
		// The lifecycle calls follow a real screen change. Main pauses before the viewer starts,
		// stops once it is covered, and restarts before the viewer is stopped and destroyed.
		main.pause();
		ActivityController<ItemViewerActivity> viewer = startNext(a, ItemViewerActivity.class);
		main.stop();
		viewer.get().findViewById(R.id.nav_save).performClick();
		// Runs the work posted by the save before the screens change back.
		shadowOf(Looper.getMainLooper()).idle();
		viewer.pause();
		main.restart().resume();
		viewer.stop().destroy();
		// Within a second: the stale-data tick, 15 s on, would refresh the pages anyway.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(find(page(a, "READINGLIST"), "Storm brings heavy rain to the coast"));
	}

	@Test
	public void channelPickerFiltersAndShowsTheChosenChannel() throws Exception
	{
		ContentListActivity a = launchApp().get();
		a.findViewById(R.id.channel_overlay).performClick();
		ListView list = (ListView)a.findViewById(R.id.channel_list);
		assertNotNull(pane(list, "Search"));
		pane(list, "Weather").performClick();
		assertFalse(shown(a, R.id.channel_list));
		assertEquals("WEATHER", header(a));
		// Search holds screen 0, so the Weather channel lands on screen 4.
		assertEquals(4, pager(a).getCurrentScreen());
		assertNotNull(pane(page(a, "B400"), "Raleigh, NC"));

		a.findViewById(R.id.channel_overlay).performClick();
		EditText filter = (EditText)a.findViewById(R.id.filter_text);
		// "BOX" matches "Box Office", so the filter ignores case. The search action applies it,
		// leaving exactly one row.
		filter.setText("BOX");
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getAdapter().getCount());
		pane(list, "Box Office").performClick();
		assertEquals("BOX OFFICE", header(a));
		assertNotNull(pane(page(a, "B700"), "Starfall"));
		// A refresh of the folders and the stale-data tick keep the handler's rows.
		new MppRSS(a, true).run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNotNull(find(page(a, "B700"), "Starfall"));

		a.findViewById(R.id.channel_overlay).performClick();
		a.findViewById(R.id.done_channels).performClick();
		assertFalse(shown(a, R.id.channel_list));
		// Done closes the channel list and brings back the selected-channel view.
		assertTrue(shown(a, R.id.selected_channel));
	}

	@Test
	public void channelInfoRemovesTheChannelFromTheLineup() throws Exception
	{
		final ContentListActivity a = launchApp().get();
		int pages = pager(a).getChildCount();
		// An upward stroke opens the info panel for the current channel, Top News.
		fling(pager(a), 0, -200);
		assertEquals("Top News", ((TextView)a.findViewById(R.id.chnl_name)).getText().toString());
		a.findViewById(R.id.remove_from_lineup).performClick();
		// After the removal the screen moves on to the next channel, which is Technology here.
		waitFor(() -> header(a).equals("TECHNOLOGY"));
		assertFalse(shown(a, R.id.channel_info_layout));
		// The server records the removal per user. Locally, both the pager and the group cache
		// lose B100.
		assertTrue(server().content.users.get(user()).removed.contains("B100"));
		assertEquals(pages - 1, pager(a).getChildCount());
		assertNull(GroupDataCache.getInstance().getBookmarkById("B100"));
	}

	@Test
	public void guideListsTheLineupAndTheCatalog() throws Exception
	{
		final ContentListActivity a = launchApp().get();
		fling(pager(a), 0, 200);
		ViewGroup lists = (ViewGroup)a.findViewById(R.id.channel_lists_container);
		final ListView categories = (ListView)lists.getChildAt(0);
		ListView channels = (ListView)lists.getChildAt(1);
		View weather = pane(channels, "Weather");
		// indexOfChild gives the adapter position only while the list is scrolled to its top,
		// which holds right after it opens.
		channels.performItemClick(weather, channels.indexOfChild(weather), 0);
		assertEquals("Weather", ((TextView)a.findViewById(R.id.chnl_name)).getText().toString());
		View news = pane(categories, "News");
		// Picking the News category fills the channel list with that category's channels,
		// including World News.
		categories.performItemClick(news, categories.indexOfChild(news), 0);
		View world = pane(channels, "World News");
		channels.performItemClick(world, channels.indexOfChild(world), 0);
		assertTrue(shown(a, R.id.channel_info_layout));
		assertEquals("World News", ((TextView)a.findViewById(R.id.chnl_name)).getText().toString());
		back(a);
		assertFalse(shown(a, R.id.channel_guide_layout));

		// A guide built outside the screen gets its channel list adapter once it is given the
		// navigator.
		com.handmark.gateway.widget.GatewayGuide guide = new com.handmark.gateway.widget.GatewayGuide(a);
		guide.setNavigator((GatewayNavigator)a.findViewById(R.id.navigator));
		assertNotNull(((ListView)((ViewGroup)guide.findViewById(R.id.channel_lists_container)).getChildAt(1)).getAdapter());
	}

	@Test
	public void guideOpenedOfflineInANewProcessListsTheLineup() throws Exception
	{
		launchApp();
		// Clearing the singletons after the first launch acts like a new process that keeps the
		// saved account.
		resetProcess();
		// With the server down every network call fails. The finally block restarts it so later
		// tests have it.
		StandInServer.stop();
		try
		{
			AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
			// AccountSetup finishes itself and starts the main screen, which startNext then brings
			// up.
			waitFor(() -> setup.isFinishing());
			ContentListActivity a = startNext(setup, ContentListActivity.class).get();
			fling(pager(a), 0, 200);
			assertNotNull(pane((ListView)((ViewGroup)a.findViewById(R.id.channel_lists_container)).getChildAt(1), "Technology"));
			// the catalog's failed browse reports to the guide
			waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).noneMatch(f -> f.getClassName().endsWith("MppServerBase")));
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			StandInServer.start();
		}
	}

	@Test
	public void guideShowsAPickedChannelsInfoAboveItself() throws Exception
	{
		final ContentListActivity a = launchApp().get();
		fling(pager(a), 0, 200);
		ListView channels = (ListView)((ViewGroup)a.findViewById(R.id.channel_lists_container)).getChildAt(1);
		// A short press on a guide row opens that channel's info above the guide.
		press(a, pane(channels, "Technology"), 10, 10, 50);
		// The remove button must have a width before its centre can be computed for the press.
		waitFor(() -> shown(a, R.id.channel_info_layout) && a.findViewById(R.id.remove_from_lineup).getWidth() > 0);
		View remove = a.findViewById(R.id.remove_from_lineup);
		press(a, remove, remove.getWidth() / 2, remove.getHeight() / 2, 50);
		// Technology is B200 in this lineup.
		waitFor(() -> server().content.users.get(user()).removed.contains("B200"));
	}

	/**
	 * Taps the small remote, then the large one at x, y, through the window.
	 */
	static void useRemote(ContentListActivity a, int x, int y) throws Exception
	{
		// The small remote must be showing. A 50 ms press opens the large one, and the wait for a
		// width over 200 px makes sure it is laid out before x, y are used.
		assertTrue(shown(a, R.id.channel_pip));
		press(a, a.findViewById(R.id.channel_pip), 10, 10, 50);
		final View remote = a.findViewById(R.id.channel_remote);
		assertTrue(shown(a, R.id.channel_remote));
		waitFor(() -> remote.getWidth() > 200);
		press(a, remote, x, y, 50);
		// Any press on the large remote closes it.
		assertFalse(shown(a, R.id.channel_remote));
	}

	@Test
	public void remoteOpensPlayModeGuideReadingListInfoAndSearch() throws Exception
	{
		ContentListActivity a = launchApp().get();
		// Presses relative to the large remote: centre 120,120 starts play mode, top 120,10 opens
		// the guide, right 230,120 the reading list, bottom 120,230 the info panel, and left
		// 10,120 Search.
		useRemote(a, 120, 120);
		assertEquals(GatewayPlaymode.class.getName(), next(a).getComponent().getClassName());
		useRemote(a, 120, 10);
		assertTrue(shown(a, R.id.channel_guide_layout));
		// The guide is closed first, since useRemote requires the small remote to be showing.
		back(a);
		useRemote(a, 230, 120);
		assertEquals("READING LIST", header(a));
		useRemote(a, 120, 230);
		assertTrue(shown(a, R.id.channel_info_layout));
		useRemote(a, 10, 120);
		assertEquals("SEARCH", header(a));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void moduleStripRotatesTheModulesAndOpensTheirDetailAndList() throws Exception
	{
		final ContentListActivity a = launchApp().get();
		final ViewAnimator strip = (ViewAnimator)a.findViewById(R.id.module_bar);
		// Waits for more than one module page, a laid-out strip and a filled current page, so that
		// rotation and clicks have something to act on.
		waitFor(() -> strip.getChildCount() > 1 && strip.getHeight() > 0 && ((ViewGroup)strip.getCurrentView()).getChildCount() > 0);
		int first = strip.getDisplayedChild();
		// Fifteen seconds of looper time is enough for the strip to rotate to another module.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNotEquals(first, strip.getDisplayedChild());

		ContentViewGroup page = (ContentViewGroup)strip.getChildAt(first);
		GatewayModule module = (GatewayModule)page.getAdapter();
		page.getChildAt(0).performClick();
		assertTrue(shown(a, R.id.module_detail));
		// The module's name is shown with two leading spaces.
		assertEquals("  " + module.getName(), ((TextView)a.findViewById(R.id.module_name)).getText().toString());
		// Each tap on the name toggles the module list.
		a.findViewById(R.id.module_name).performClick();
		assertTrue(shown(a, R.id.module_list));
		a.findViewById(R.id.module_name).performClick();
		assertFalse(shown(a, R.id.module_list));
		a.findViewById(R.id.done_modules).performClick();
		assertFalse(shown(a, R.id.module_detail));
		assertTrue(shown(a, R.id.selected_channel));

		// A module with nothing cached is listed by its name alone.
		ModuleListAdapter list = new ModuleListAdapter(a);
		// mModules is a private field declared on ModuleAdapter. Reflection lets an extra module
		// be added to this list's set.
		Field modules = ModuleAdapter.class.getDeclaredField("mModules");
		modules.setAccessible(true);
		((List<GatewayModule>)modules.get(list)).add(new EmptyModule());
		list.updateAvailableItems(false, false);
		// A module with no cached items gets a row holding only its name, which is one child.
		assertEquals(1, ((ViewGroup)list.getView(list.getCount() - 1, null, null)).getChildCount());
	}

	/**
	 * Enabled and named "Empty", with a cache count of 0. Every callback does nothing and every
	 * view and item lookup returns null.
	 */
	static class EmptyModule extends BaseModule
	{
		EmptyModule()
		{
			mName = "Empty";
			mEnabled = true;
		}

		public void initialize(Context context, ModuleCallback callback)
		{
		}

		public View getDetailViewItem()
		{
			return null;
		}

		public boolean isStale()
		{
			return false;
		}

		public void update()
		{
		}

		protected int getCacheCount()
		{
			return 0;
		}

		protected Object getCacheItem(int position)
		{
			return null;
		}

		protected View getCacheItemView(Object item)
		{
			return null;
		}
	}

	@Test
	public void gatewayScreensAreDeclaredWithTheirLayouts() throws Exception
	{
		for (Class<? extends Activity> type : Arrays.asList(GatewayGuide.class, GatewaySearch.class, GatewayReadinglist.class, GatewayPlaymode.class))
		{
			Activity screen = Robolectric.buildActivity(type).setup().get();
			// A non-null resolve means the manifest declares the screen.
			assertNotNull(screen.getPackageManager().resolveActivity(new Intent(screen, type), 0));
			// Exactly one child under the content frame shows that the screen set its layout.
			assertEquals(1, ((ViewGroup)screen.findViewById(android.R.id.content)).getChildCount());
		}
	}
}
