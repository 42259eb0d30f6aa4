/*
 * Drives the main ContentListActivity under Robolectric to check which channel a start opens, how
 * the channel list's filter narrows its rows, what removing channels from the lineup leaves, and
 * how an empty channel is drawn. Every test first calls launchApp, so the app begins from a fresh
 * first launch against the server. restart then builds another ContentListActivity in the same
 * process, so settings written through AppSettings, and Configuration's static properties, carry
 * into it.
 */
package com.handmark.gateway;

import static com.handmark.gateway.MainScreenTest.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.gateway.widget.GatewayItemViewer3;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppRSS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The rules the main screen's jobs rest on: which channel a start shows, the channel filter, the
 * removal of a channel and an empty channel's page.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorRulesTest
{
	/**
	 * Runs a new ContentListActivity through setup in the current process without launchApp. It
	 * therefore sees whatever static state the test has left, and acts as a cold start of the main
	 * screen.
	 */
	static ContentListActivity restart()
	{
		return Robolectric.buildActivity(ContentListActivity.class).setup().get();
	}

	@Test
	public void startShowsTheDefaultChannelElseTheLastShownElseTheFirst() throws Exception
	{
		launchApp();
		// With no default channel, the saved top bookmark decides: B300 is expected to head the
		// screen as PHOTOS.
		AppSettings.getInstance().setTopBookmark("B300");
		assertEquals("PHOTOS", header(restart()));
		// READINGLIST as the saved top bookmark does not head the screen; the test expects TOP
		// NEWS instead.
		AppSettings.getInstance().setTopBookmark("READINGLIST");
		assertEquals("TOP NEWS", header(restart()));

		// Configuration keeps its properties in a private static field, so the test reaches it by
		// reflection; get(null) works because the field is static.
		Field field = Configuration.class.getDeclaredField("mProperties");
		field.setAccessible(true);
		Properties properties = (Properties)field.get(null);
		// A default channel set here is expected to win over the top bookmark saved just below.
		properties.setProperty("default_channel", "B200");
		try
		{
			AppSettings.getInstance().setTopBookmark("B300");
			ContentListActivity a = restart();
			assertEquals("TECHNOLOGY", header(a));
			// The test expects the pager to sit on screen 2 for B200, so the start moves the pager
			// and not only the header.
			assertEquals(2, pager(a).getCurrentScreen());
		}
		finally
		{
			// Puts the property back even when an assertion above fails, so the change never
			// outlives this test.
			properties.setProperty("default_channel", "");
		}
	}

	@Test
	public void filterMatchesChannelsWithFeedsByLabelAndKeepsTheRowsOnNoMatch() throws Exception
	{
		ContentListActivity a = launchApp().get();
		a.findViewById(R.id.channel_overlay).performClick();
		ListView list = (ListView)a.findViewById(R.id.channel_list);
		EditText filter = (EditText)a.findViewById(R.id.filter_text);
		// rows of two: Search and the channels with feeds
		int feeds = 0;
		// Counts G000's child channels that have feeds. With Search added at two entries per row,
		// (feeds + 2) / 2 rounds the row count up: 5 feeds make 6 entries and (5 + 2) / 2 = 3
		// rows, 6 feeds make 7 entries and (6 + 2) / 2 = 4 rows.
		for (Bookmark channel : GroupDataCache.getInstance().getChildBookmarks("G000"))
			feeds += channel.feedsExist() ? 1 : 0;
		assertEquals((feeds + 2) / 2, list.getAdapter().getCount());
		filter.setText("Weather");
		// The filter is applied on the search action, so each setText is followed by one.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list.getAdapter().getCount());
		// Mixed-case pHo still finds Photos, so the match ignores case and accepts part of a
		// label.
		filter.setText("pHo");
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNotNull(pane(list, "Photos"));
		// Text matching no label keeps the rows shown before: Photos from the last filter stays,
		// and Technology, which that filter hid, does not come back.
		filter.setText("nothing like it");
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNotNull(pane(list, "Photos"));
		assertNull(find(list, "Technology"));
	}

	@Test
	public void removedChannelStaysOutOfTheLineupAndAnotherShows() throws Exception
	{
		final ContentListActivity a = launchApp().get();
		// Page count before any removal; each removal is checked as one page fewer.
		final int pages = pager(a).getChildCount();
		fling(pager(a), 0, 200);
		// After the fling, the second child of channel_lists_container is taken as the list in
		// which Photos is picked.
		ListView channels = (ListView)((android.view.ViewGroup)a.findViewById(R.id.channel_lists_container)).getChildAt(1);
		android.view.View photos = pane(channels, "Photos");
		// Clicking the Photos row selects it, and remove_from_lineup drops it; the pager loses its
		// page later, so the test waits for the count to fall.
		channels.performItemClick(photos, channels.indexOfChild(photos), 0);
		a.findViewById(R.id.remove_from_lineup).performClick();
		waitFor(() -> pager(a).getChildCount() == pages - 1);
		assertEquals("TOP NEWS", header(a));

		// The reverse fling goes back to the pager; removing again is expected to leave TECHNOLOGY
		// showing.
		fling(pager(a), 0, -200);
		a.findViewById(R.id.remove_from_lineup).performClick();
		waitFor(() -> header(a).equals("TECHNOLOGY"));
		// A folder refresh run in place through MppRSS must not bring removed channels back: the
		// page count stays two below the start, and a restart still opens TECHNOLOGY.
		new MppRSS(a, true).run();
		assertEquals(pages - 2, pager(a).getChildCount());
		assertEquals("TECHNOLOGY", header(restart()));
	}

	@Test
	public void emptyChannelShowsTheNoStoriesRow() throws Exception
	{
		ContentListActivity a = launchApp().get();
		// Clearing B200's items and announcing the change should redraw that page with a No
		// stories row.
		ItemsDataCache.getInstance().getBookmarkItemById("B200").clear();
		ItemsDataCache.getInstance().notifyPossibleChanges();
		assertNotNull(pane(page(a, "B200"), "No stories"));
		// A viewer for B100 with R.string.no_stories as its empty text. After
		// updateAvailableItems, row 0's view type must be below getViewTypeCount, because an
		// adapter's view types have to lie between 0 and the count minus 1.
		GatewayItemViewer3 results = new GatewayItemViewer3(a, "B100", null, R.string.no_stories);
		results.updateAvailableItems(false, false);
		assertTrue(results.getItemViewType(0) < results.getViewTypeCount());
	}
}
