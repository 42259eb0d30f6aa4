/*
 * Drives the horoscopes channel through the main screen's UI helpers. Each case starts with the
 * app launched and the daily list loaded with 13 rows: birthdays first, then the twelve signs. The
 * cases check the list rows, the detail pages, sharing, the module strip and staleness. A
 * hand-built reply fed to the proxy parser covers the birthday parsing.
 */
package com.handmark.express.horoscopes;

import static com.handmark.express.ExpressScreens.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.server.SupercallHoroscope;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The horoscopes channel, from the main screen, against the stand-in proxy's day
 * (stubs/data/astrology.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class HoroscopesTest
{
	private ContentListActivity mMain;

	/**
	 * The app's first run, until today's horoscopes are listed: the birthdays, then the signs.
	 */
	@Before
	public void todayListed() throws Exception
	{
		// Polls until the 13 non-ad rows appear, since the data loads after launch.
		mMain = launchApp().get();
		waitFor(() -> rows(horoscopes()).size() == 13);
	}

	private ListView horoscopes()
	{
		// "B600" is the horoscopes channel id; page also brings it on screen.
		return page(mMain, "B600", HoroscopesAdapter.class);
	}

	private Story row(int index)
	{
		return (Story)rows(horoscopes()).get(index);
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	private static int image(View view, int id)
	{
		// Compares drawables by the resource id they were created from, not by pixels.
		return shadowOf(((ImageView)view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int stars(Story sign)
	{
		// The star count is read from TitleHtml after the first "-". For example "x-3" picks
		// star_3, and 0 maps to 0, meaning no star image.
		return new int[] {0, R.drawable.star_1, R.drawable.star_2, R.drawable.star_3, R.drawable.star_4, R.drawable.star_5}[Integer.parseInt(sign.TitleHtml.split("-")[1])];
	}

	@Test
	public void dailyListShowsTheBirthdaysThenTheTwelveSigns() throws Exception
	{
		assertTrue(ExpressSettings.getInstance().isAccountCreated("HOROSCOPES"));
		ListView list = horoscopes();
		// Counting back from the end finds the birthday row whatever ads sit before the horoscope
		// rows.
		View birthdays = list.getAdapter().getView(list.getCount() - 13, null, list);
		assertEquals("Birthdays", text(birthdays, R.id.horoscopeitem_title));
		// The subtitle is today's date in US form, such as "March 5".
		assertEquals(new SimpleDateFormat("MMMM d", Locale.US).format(new Date()), text(birthdays, R.id.horoscopeitem_desc));
		assertEquals(R.drawable.sign_birthdays, image(birthdays, R.id.horoscopeitem_image));
		assertEquals(View.GONE, birthdays.findViewById(R.id.horoscopeitem_stars).getVisibility());
		View aries = list.getAdapter().getView(list.getCount() - 12, null, list);
		assertEquals("Aries", text(aries, R.id.horoscopeitem_title));
		assertEquals("Mar 21 - Apr 19", text(aries, R.id.horoscopeitem_desc));
		assertEquals(R.drawable.sign_aries, image(aries, R.id.horoscopeitem_image));
		assertEquals(stars(row(1)), image(aries, R.id.horoscopeitem_stars));
		assertEquals("Pisces", text(list.getAdapter().getView(list.getCount() - 1, null, list), R.id.horoscopeitem_title));
	}

	@Test
	public void signDetailSplitsItsTextBesideAndBelowTheImage() throws Exception
	{
		Story aries = row(1);
		ItemViewerActivity viewer = open(mMain, horoscopes(), aries);
		View detail = detail(viewer);
		assertEquals("Aries", text(detail, R.id.content_subtitle2));
		assertEquals(R.drawable.sign_aries, image(detail, R.id.content_image));
		assertEquals(stars(aries), image(detail, R.id.content_stars));
		assertEquals(View.GONE, detail.findViewById(R.id.content_subcontainer1).getVisibility());
		// Drawing once makes the view lay out and split the story between the two text fields, so
		// the split is checked only after this.
		detail.draw(new Canvas(Bitmap.createBitmap(detail.getWidth(), detail.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(text(detail, R.id.content_desc_1).length() > 0);
		// The two parts together must equal the whole story, with nothing dropped or repeated.
		assertEquals(aries.Story, text(detail, R.id.content_desc_1) + text(detail, R.id.content_desc_2));
		viewer.findViewById(R.id.nav_share).performClick();
		Intent share = shared(viewer);
		// The subject embeds the same star count that stars() reads from TitleHtml.
		assertEquals("Today is a " + aries.TitleHtml.split("-")[1] + "-star day for Aries", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(aries.Story));
	}

	@Test
	public void birthdayDetailListsCelebritiesAndLuckyNumbers() throws Exception
	{
		Story birthdays = row(0);
		ItemViewerActivity viewer = open(mMain, horoscopes(), birthdays);
		View detail = detail(viewer);
		assertEquals("HAPPY BIRTHDAY", text(detail, R.id.content_subtitle2));
		// The lucky numbers are space-separated integers, at least two of them.
		assertTrue(text(detail, R.id.content_numbers).matches("(\\d+ )+\\d+"));
		assertEquals(View.GONE, detail.findViewById(R.id.content_stars).getVisibility());
		ViewGroup celebrities = (ViewGroup)detail.findViewById(R.id.content_birthdays);
		assertEquals(1, celebrities.getChildCount());
		assertTrue(text(celebrities.getChildAt(0), R.id.birthday_name).matches("[A-Z][a-z]+ [A-Z][a-z]+"));
		assertTrue(text(celebrities.getChildAt(0), R.id.birthday_age).matches("\\d+"));
		viewer.findViewById(R.id.nav_share).performClick();
		assertEquals("HAPPY BIRTHDAY:" + birthdays.Story, shared(viewer).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shareFromTheContextMenu() throws Exception
	{
		Story aries = row(1);
		contextMenu(horoscopes(), aries, R.id.share_story);
		Intent share = shared(mMain);
		assertEquals("Today is a " + aries.TitleHtml.split("-")[1] + "-star day for Aries", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The context-menu share text starts with a fixed header, unlike the detail share.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("PEX horoscope\nPEX: check out this horoscope"));
	}

	@Test
	public void moduleStripShowsTodaysSigns() throws Exception
	{
		ViewAnimator strip = (ViewAnimator)mMain.findViewById(R.id.module_bar);
		ContentViewGroup module = null;
		// Finds the strip child whose adapter is the horoscopes ModuleAdapter; if no child
		// matches, module stays null and the next line fails.
		for (int i = 0; i < strip.getChildCount(); i++)
			if (((ContentViewGroup)strip.getChildAt(i)).getAdapter() instanceof ModuleAdapter)
				module = (ContentViewGroup)strip.getChildAt(i);
		// The strip has twelve children, the signs alone, with no birthday entry.
		assertEquals(12, module.getChildCount());
		assertEquals("Aries", text(module.getChildAt(0), R.id.horoscopeitem_title));
		assertEquals("Pisces", text(module.getChildAt(11), R.id.horoscopeitem_title));
	}

	@Test
	public void staleWhenEmptyOrNotToday() throws Exception
	{
		HoroscopesAdapter handler = (HoroscopesAdapter)((com.handmark.mpp.widget.BaseItemsAdapter)horoscopes().getAdapter()).getDataHandler();
		assertFalse(handler.isContentStale());
		BookmarkItem day = ItemsDataCache.getInstance().getBookmarkItemById("B600");
		// A timestamp two days back makes freshly loaded data stale.
		day.getItem(0).setTimestamp(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		assertTrue(handler.isContentStale());
		// An empty channel also counts as stale.
		day.clear();
		assertTrue(handler.isContentStale());
	}

	/**
	 * The proxy's reply for 5 March 2026 with these celebrities (a count, then name and age of each).
	 */
	private void reply(String celebrities) throws Exception
	{
		final HoroscopesAdapter handler = (HoroscopesAdapter)((com.handmark.mpp.widget.BaseItemsAdapter)horoscopes().getAdapter()).getDataHandler();
		// Fields are split by "!@~": the dated header for 2026-03-05, the celebrity part, then the
		// birthday text padded with spaces, then the numbers.
		final StringBuilder reply = new StringBuilder("<ASTR_astrology>start!@~Astrology!@~2026-03-05!@~1!@~" + celebrities + "Birthday!@~ Many happy returns. !@~Your numbers are 3 14 22!@~");
		// Appends twelve numbered sign entries, all with the same sign, 3 stars and range; only
		// the birthday part is checked.
		for (int i = 1; i <= 12; i++)
			reply.append(i).append("!@~Aries!@~3!@~Mar 21 - Apr 19!@~A good day.!@~");
		// The anonymous subclass's initializer queues one horoscope item and parses the reply
		// directly, with no network fetch.
		new SupercallProxyServer(null)
		{
			{
				// With the deprecated Date constructor, year 126 is 2026 and month 2 is March.
				Items.add(new SupercallHoroscope(mMain, new Date(126, 2, 5), handler));
				handleResponse(reply.toString().getBytes("ISO-8859-1"));
			}
		};
	}

	@Test
	public void birthdayPartIsParsedTrimmedAndJoined() throws Exception
	{
		// The names and ages carry padding spaces, which the parser must trim.
		reply("2!@~ Ada Lane !@~ 52 !@~Bo Reed!@~40!@~");
		Story birthdays = ItemsDataCache.getInstance().getBookmarkItemById("B600").getItem(0);
		assertEquals("March 5", birthdays.getAuthor());
		assertEquals("Many happy returns.", birthdays.Story);
		// HtmlText is the numbers, then each celebrity as name-age, all joined by commas: "3 14
		// 22" + ",Ada Lane-52" + ",Bo Reed-40".
		assertEquals("3 14 22,Ada Lane-52,Bo Reed-40", birthdays.HtmlText);
	}

	@Test
	public void birthdayDetailWithNoCelebrities() throws Exception
	{
		reply("0!@~");
		// With no celebrities, HtmlText ends with a bare comma after the numbers.
		waitFor(() -> row(0).HtmlText.equals("3 14 22,"));
		View detail = detail(open(mMain, horoscopes(), row(0)));
		// The trailing comma must not reach the numbers field.
		assertEquals("3 14 22", text(detail, R.id.content_numbers));
		assertEquals(0, ((ViewGroup)detail.findViewById(R.id.content_birthdays)).getChildCount());
	}
}
