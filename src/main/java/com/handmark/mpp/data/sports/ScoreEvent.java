/*
 * Holds one game's participants and status, read from an item's XML abstract. Parser subclasses
 * choose the event type through createEvent. parse then runs SAX over the bytes and fills the
 * event from the event and participant elements. The listener gets the event only when the whole
 * parse succeeds; on failure a warning is logged and the listener is not called.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.ContentParser;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A game of a score feed, read from its item's abstract:
 * <event status="FT"><participant name="Rovers" score="2"/>...</event>.
 */
public class ScoreEvent
{
	private static final String TAG = "mpp:ScoreEvent";

	/**
	 * mNames and mScores are parallel: index i in both belongs to the same participant, counted
	 * from 0 to getParticipantCount() - 1.
	 */
	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<String> mScores = new ArrayList<String>();
	private String mStatus = "";

	public int getParticipantCount()
	{
		return mNames.size();
	}

	public String getParticipantName(int index)
	{
		return mNames.get(index);
	}

	public String getScore(int index)
	{
		return mScores.get(index);
	}

	/**
	 * The game's minute, period or "FT" and the like.
	 */
	public String getStatus()
	{
		return mStatus;
	}

	/**
	 * Reads an event's abstract into the event that the subclass makes.
	 */
	public static abstract class Parser implements ContentParser
	{
		private String mItemId = "";

		protected abstract ScoreEvent createEvent();

		public void setItemId(String id)
		{
			mItemId = id;
		}

		public void parse(byte[] content, ParsedContentListener listener)
		{
			final ScoreEvent event = createEvent();
			try
			{
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// With namespace awareness on, SAX fills localName, which the handler below
				// compares.
				spf.setNamespaceAware(true);
				InputSource source = new InputSource(new ByteArrayInputStream(content));
				// ISO-8859-1 maps each byte to one character, matching the way Story turned the
				// abstract into bytes.
				source.setEncoding("ISO-8859-1");
				spf.newSAXParser().parse(source, new DefaultHandler()
				{
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes)
					{
						if (localName.equals("event"))
							event.mStatus = attributes.getValue("status") != null ? attributes.getValue("status") : "";
						else if (localName.equals("participant"))
						{
							// A missing name or score attribute adds null, which keeps the two
							// lists aligned.
							event.mNames.add(attributes.getValue("name"));
							event.mScores.add(attributes.getValue("score"));
						}
					}
				});
				listener.onContentParsed(event);
			}
			catch (Exception e)
			{
				// Any exception, such as malformed XML, ends up here; the listener is not called,
				// so Story's parsed content stays null.
				Diagnostics.w(TAG, "item " + mItemId + " holds no event: " + e);
			}
		}
	}
}
