/*
 * Feeds ForecastParser "~"-separated forecast strings built from fixed sections and checks the
 * LocationItem it hands to its listener. The builders produce a current-conditions section with
 * seven day entries and a detail section with eight segments. Tests combine these with the place
 * header, the alerts section and the closing marine and radar markers. Parsing is synchronous
 * here: parse returns null when the parser never calls back. One test reads TokenParser directly.
 */
package com.handmark.express.weather;

import static org.junit.Assert.*;

import com.handmark.express.common.TokenParser;
import com.handmark.express.data.weather.ForecastParser;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.mpp.data.ParsedContentListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/**
 * The rules of the forecast format: the sections' order, "*" for no value, ambiguous locations and
 * alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastParserTest
{
	/**
	 * Place header: city, state, postcode and country, each closed by "~".
	 */
	private static final String PLACE = "Town~NC~27601~US~";
	/**
	 * One watch and then two warnings, each group opened by its type and count. The watch's
	 * description contains "..." to test its conversion.
	 */
	private static final String ALERTS = "w_ww~watch~1~a~Flood Watch~NWS~1 PM~5 PM~Rain...More rain~warning~2~"
		+ "a~Heat Warning~NWS~2 PM~6 PM~Hot~a~Wind Warning~NWS~3 PM~7 PM~Windy~";

	private static String current(String temperature)
	{
		// One "c" entry; only the temperature varies between callers. The "*" fields mark values
		// that are absent.
		StringBuilder sb = new StringBuilder("w_cf~h~h~14:30~1~c~Now~Sunny~" + temperature + "~40~74~10~NW~30.01~Rising~*~10~32~");
		// Seven "d" entries, which the parser reports as the seven days of the week count.
		for (int i = 0; i < 7; i++)
			sb.append("d~12/17~Miércoles~Sunny~75~55~*~76~10~NW~48~5~Moderate~*~*~10~32~");
		return sb.toString();
	}

	private static String detail()
	{
		// Detail header with three "h" fields, followed by eight "s" segments.
		StringBuilder sb = new StringBuilder("w_df~h~h~h~");
		for (int i = 0; i < 8; i++)
			sb.append("s~Overnight~Monday~Clear~60~50~60~5~W~44~10~*~*~0~31~");
		return sb.toString();
	}

	private static LocationItem parse(boolean badDataAborts, String content)
	{
		// A one-element array lets the anonymous listener store its result. It stays null if the
		// parser rejects the content.
		final LocationItem[] parsed = {null};
		ForecastParser parser = new ForecastParser(badDataAborts);
		parser.setItemId("Town+NC+US");
		// UTF-8 bytes, so the accented day name reaches the parser as multi-byte sequences.
		parser.parse(content.getBytes(StandardCharsets.UTF_8), new ParsedContentListener()
		{
			public void onContentParsed(Object content)
			{
				parsed[0] = (LocationItem)content;
			}
		});
		return parsed[0];
	}

	@Test
	public void sectionsAreReadInTheirOrderAndAnyMayBeMissing() throws Exception
	{
		// Every section is present. "no-w_dm" marks the marine section as absent, and
		// "w_ria~image-available~" sets the radar flag.
		LocationItem all = parse(true, PLACE + current("72") + detail() + ALERTS + "no-w_dm~w_ria~image-available~");
		// For the US place the label is "city, state"; for the FR place below it is "city,
		// country".
		assertEquals("Town, NC", all.getLocation());
		assertEquals(1, all.getCurrentCount());
		assertEquals(7, all.getDowCount());
		assertEquals("3", all.getDow(6).DayOfWeek);
		assertEquals(8, all.getDetailCount());
		assertEquals("3", all.getDetail(7).DaySegment);
		assertEquals(0, all.getMarineCount());
		assertTrue(all.isRadarImageAvailable());

		LocationItem alertsOnly = parse(true, "Paris~IDF~75001~FR~no-w_cf~no-w_df~" + ALERTS + "no-w_dm~no-w_ria~");
		assertEquals("Paris, FR", alertsOnly.getLocation());
		assertEquals(0, alertsOnly.getCurrentCount());
		assertEquals(1, alertsOnly.getWatchesCount());
		assertEquals(2, alertsOnly.getWarningsCount());
		// The "..." in the watch text becomes a blank line.
		assertEquals("Rain\n\nMore rain", alertsOnly.getWatch(0).Description);
		assertEquals("Wind Warning", alertsOnly.getWarning(1).Title);
		assertFalse(alertsOnly.isRadarImageAvailable());

		// a section out of its place ends the reading
		LocationItem outOfOrder = parse(true, PLACE + detail() + current("72") + ALERTS + "w_ria~image-available~");
		// The detail section, read first, is kept, but the current section after it stops the
		// parse. Nothing after it is read: current count 0, warnings 0, no radar.
		assertEquals(8, outOfOrder.getDetailCount());
		assertEquals(0, outOfOrder.getCurrentCount());
		assertEquals(0, outOfOrder.getWarningsCount());
		assertFalse(outOfOrder.isRadarImageAvailable());
	}

	@Test
	public void starIsNoValueButANoTemperatureForecastIsBad() throws Exception
	{
		// With badDataAborts true, a "*" temperature makes the whole forecast null.
		assertNull(parse(true, PLACE + current("*") + "no-w_df~no-w_ww~no-w_dm~no-w_ria~"));
		// With badDataAborts false the item is kept: the temperature keeps its literal "*", while
		// the other "*" fields read as "".
		LocationItem kept = parse(false, PLACE + current("*") + "no-w_df~no-w_ww~no-w_dm~no-w_ria~");
		assertEquals("*", kept.getCurrent(0).Temperature);
		assertEquals("", kept.getCurrent(0).DewPoint);
		assertEquals("", kept.getDow(0).Humidity);
		assertEquals("", kept.getDow(0).Rainfall);
		assertEquals("Moderate", kept.getDow(0).UV_Description);
	}

	@Test
	public void tokensGiveAnImageAnEmptyFlagAndEndOfData() throws Exception
	{
		// An arbitrary byte array, including negative and control bytes. ISO-8859-1 maps each byte
		// to one char and back, so the bytes survive the round trip unchanged.
		byte[] png = {-119, 80, 78, 71, 13, 10, 26, 10, 1, 2};
		String image = new String(png, StandardCharsets.ISO_8859_1);
		TokenParser tp = new TokenParser(("~" + image + "~~k~").getBytes(StandardCharsets.ISO_8859_1));
		tp.read();
		// readImage returns the bytes between separators unchanged.
		assertArrayEquals(png, tp.readImage());
		// The empty token between "~~" reads as false.
		assertFalse(tp.readBoolean());
		assertEquals("k", tp.NextToken());
		// Searching for a key after the data has run out throws EOFException.
		assertThrows(EOFException.class, () -> tp.getNextKey("k"));
	}

	@Test
	public void ambiguousOrShortForecastsAreNotParsed() throws Exception
	{
		// "mismatches-2" followed by two candidate places gives no item.
		assertNull(parse(true, "mismatches-2~Springfield~IL~~US~Springfield~MO~~US~"));
		// A detail section that stops after two fields gives no item.
		assertNull(parse(true, PLACE + "w_df~h~h~h~s~Overnight~Monday~"));
	}
}
