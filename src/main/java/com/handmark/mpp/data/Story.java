/*
 * Holds one feed item and the ways of reading it. setFromElement fills it from an item element of
 * the server's reply, and Deserialize fills it from a cache stream that Serialize wrote in the
 * same field order. The space-separated type words and the custom attribute decide what kind of
 * item it is. The custom attribute also picks the parser that getParsedContent runs once over the
 * abstract and then keeps. For stock items, the getters cut their values out of the title and the
 * Story HTML.
 */
package com.handmark.mpp.data;

import android.text.Html;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * One item of a bookmark: a news story, or a stock, location or horoscope that a channel handler
 * builds. Its kinds are the words of the feed's type attribute.
 */
public class Story
{
	public String Id = "";
	public String Bookmark = "";
	public String Link = "";
	public String TitleHtml = "";
	public String Story = "";
	public String HtmlText = "";

	private String mAbstract = "";
	private String mAuthor = "";
	private String mAttributes = "";
	private String mCustomAttribute = "";
	private String mType = "";
	private String mVideoUrl = "";
	private String mApplicationUrl = "";
	private String mDupOf = "";
	private long mTimestamp = 0;
	private long mLastUpdated = 0;
	private boolean mRead = false;
	private boolean mSaveable = true;
	private ArrayList<Enclosure> mImages = new ArrayList<Enclosure>();
	private Object mParsedContent = null;

	public String getTitle()
	{
		// Html.fromHtml drops the tags and decodes entities, so the title comes back as plain text
		// without surrounding spaces.
		return Html.fromHtml(TitleHtml).toString().trim();
	}

	public String getAuthor()
	{
		return mAuthor;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}

	public String getStoryText()
	{
		// A non-empty abstract wins over the full Story text; with an empty abstract the Story is
		// shown instead.
		String text = mAbstract.length() > 0 ? mAbstract : Story;
		return Html.fromHtml(text).toString().trim();
	}

	public void setAbstract(String text)
	{
		mAbstract = text;
	}

	public String getApplicationUrl()
	{
		return mApplicationUrl;
	}

	public String getVideoUrl()
	{
		return mVideoUrl;
	}

	/**
	 * The bookmark's attributes, with the custom attribute in brackets after them.
	 */
	public String getAttributes()
	{
		String custom = "[" + mCustomAttribute + "]";
		// The contains check keeps the custom part from being added twice. For example, attributes
		// "[readonly]" and custom "stock" give "[readonly][stock]", but attributes already holding
		// "[stock]" are returned as they are.
		if (mCustomAttribute.length() > 0 && !mAttributes.contains(custom))
			return mAttributes + custom;
		return mAttributes;
	}

	public void setAttribute(String attributes)
	{
		mAttributes = attributes;
	}

	public void setCustomAttribute(String attribute)
	{
		mCustomAttribute = attribute;
	}

	private boolean isType(String type)
	{
		// Padding both sides with spaces matches whole words only: mType "photo feed" matches
		// "feed", but "photos" does not match "photo".
		return (" " + mType + " ").contains(" " + type + " ");
	}

	public boolean isPhoto()
	{
		return isType("photo");
	}

	public boolean isFeed()
	{
		return isType("feed");
	}

	public boolean isSoccerContent()
	{
		return mCustomAttribute.equals("soccer");
	}

	public boolean isFootballContent()
	{
		return mCustomAttribute.equals("football");
	}

	public boolean isLocation()
	{
		return mCustomAttribute.equals("location");
	}

	public boolean isStock()
	{
		return mCustomAttribute.equals("stock");
	}

	public boolean isIndice()
	{
		return mCustomAttribute.equals("market");
	}

	/**
	 * A read-only stocks bookmark, marked so by the server, lets no stock be removed.
	 */
	public boolean isReadonly()
	{
		return mAttributes.contains("[readonly]");
	}

	public boolean isVideo()
	{
		// A YouTube URL is never counted as a video, so at most one of isVideo and isYouTube is
		// true.
		return mVideoUrl.length() > 0 && !isYouTube();
	}

	public boolean isYouTube()
	{
		return mVideoUrl.contains("youtube");
	}

	public boolean isUndated()
	{
		// setFromElement leaves the timestamp at 0 when the date attribute is missing.
		return mTimestamp == 0;
	}

	public boolean isStoryRead()
	{
		return mRead;
	}

	/**
	 * A duplicate stands for a story of another bookmark, named "bookmarkId/storyId".
	 */
	public boolean isDupItem()
	{
		return mDupOf.length() > 0;
	}

	public Story resolveDupItem()
	{
		// Expects a slash: "B12/S7" looks up item "S7" in bookmark "B12", and the item itself is
		// returned when getItem finds nothing.
		int slash = mDupOf.indexOf('/');
		Story story = ItemsDataCache.getInstance().getBookmarkItemById(mDupOf.substring(0, slash)).getItem(mDupOf.substring(slash + 1));
		return story != null ? story : this;
	}

	public Enclosure getFirstImage()
	{
		return mImages.size() > 0 ? mImages.get(0) : null;
	}

	public Enclosure getThumbnail()
	{
		return getFirstImage();
	}

	public long getTimestampLong()
	{
		return mTimestamp;
	}

	public void setTimestamp(long timestamp)
	{
		mTimestamp = timestamp;
	}

	public long getLastUpdated()
	{
		return mLastUpdated;
	}

	public void setLastUpdatedNow()
	{
		mLastUpdated = System.currentTimeMillis();
	}

	public void setSaveable(boolean saveable)
	{
		mSaveable = saveable;
	}

	public boolean isSaveable()
	{
		return mSaveable;
	}

	/**
	 * The abstract parsed by the parser registered for the custom attribute, kept until the abstract
	 * changes. Null without a parser, an abstract or a successful parse.
	 */
	public Object getParsedContent()
	{
		// Parses only when nothing is cached and an abstract exists. A parse that never calls the
		// listener leaves null, so the next call tries again.
		if (mParsedContent == null && mAbstract.length() > 0)
		{
			ContentParser parser = ContentParserFactory.getInstance().getParser(mCustomAttribute);
			if (parser != null)
			{
				// The id goes into the parser's log lines, as ScoreEvent.Parser writes it when a
				// parse fails.
				parser.setItemId(Id);
				try
				{
					// ISO-8859-1 gives back the bytes the server sent, which the parser decodes.
					parser.parse(mAbstract.getBytes("ISO-8859-1"), new ParsedContentListener()
					{
						public void onContentParsed(Object content)
						{
							mParsedContent = content;
						}
					});
				}
				catch (UnsupportedEncodingException e)
				{
				}
			}
		}
		return mParsedContent;
	}

	public void setParsedContent(Object content)
	{
		mParsedContent = content;
	}

	void setStoryRead()
	{
		mRead = true;
	}

	public void reportFullStoryView()
	{
		setStoryRead();
		EventLog.trackEvent("fullstory", Bookmark, Id);
	}

	public void reportAbstractView()
	{
		EventLog.trackEvent("abstract", Bookmark, Id);
	}

	private String getStockField(String name)
	{
		// For example, Story "Last:<b>12.5</b>" with name "Last" starts after the 4 characters of
		// ":<b>" and yields "12.5". A field that is missing gives "", but a found field needs a
		// closing "</b>" after it.
		int start = Story.indexOf(name + ":<b>");
		if (start < 0)
			return "";
		start += name.length() + 4;
		return Story.substring(start, Story.indexOf("</b>", start));
	}

	/**
	 * A stock's title reads "CompanyName (Symbol) Trade Change".
	 */
	public String getSymbol()
	{
		// The last parentheses are used: "Acme (ACM) 10.2 +0.1" gives "ACM". A title without them
		// falls back to Id.
		int open = TitleHtml.lastIndexOf('(');
		int close = TitleHtml.lastIndexOf(')');
		return open >= 0 && close > open ? TitleHtml.substring(open + 1, close) : Id;
	}

	public String getCompanyName()
	{
		// "Acme (ACM) 10.2" gives "Acme"; a title without " (" is returned trimmed.
		int open = TitleHtml.lastIndexOf(" (");
		return open >= 0 ? TitleHtml.substring(0, open) : TitleHtml.trim();
	}

	public String getPrice()
	{
		return getStockField("Last");
	}

	public String getChange()
	{
		return getStockField("Change");
	}

	public String getMarketOpen()
	{
		return getStockField("Open");
	}

	public String getMarketLow()
	{
		return getStockField("Low");
	}

	public String getMarketHigh()
	{
		return getStockField("High");
	}

	public String getMarketWeekRange()
	{
		return getStockField("52-week range");
	}

	/**
	 * Takes an item element of the content server's reply.
	 */
	void setFromElement(Element e, String bookmarkId)
	{
		// DOM getAttribute returns "" for a missing attribute, so each field becomes "" rather
		// than null.
		Id = e.getAttribute("id");
		Bookmark = bookmarkId;
		Link = e.getAttribute("link");
		TitleHtml = e.getAttribute("title");
		mAuthor = e.getAttribute("author");
		mType = e.getAttribute("type");
		mCustomAttribute = e.getAttribute("custom");
		mVideoUrl = e.getAttribute("video");
		mApplicationUrl = e.getAttribute("app");
		mDupOf = e.getAttribute("dup");
		String date = e.getAttribute("date");
		// An empty date leaves the item undated; a date that is not a number throws
		// NumberFormatException.
		mTimestamp = date.length() > 0 ? Long.parseLong(date) : 0;
		mAbstract = getChildText(e, "description");
		Story = getChildText(e, "content");
		// getElementsByTagName searches at any depth. Each image gets the id Id_index, such as
		// "S7_0", which Deserialize rebuilds the same way.
		NodeList images = e.getElementsByTagName("image");
		for (int i = 0; i < images.getLength(); i++)
			mImages.add(new Enclosure("image", ((Element)images.item(i)).getAttribute("url"), Id + "_" + i));
	}

	private static String getChildText(Element e, String tag)
	{
		NodeList nodes = e.getElementsByTagName(tag);
		// Takes the first matching element only, and "" when there is none.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
	}

	void Serialize(DataOutputStream writer) throws IOException
	{
		// This order must match Deserialize read for read. mSaveable and the parsed content are
		// not written; the parsed content is rebuilt from the abstract on demand.
		String[] strings = {Id, Bookmark, Link, TitleHtml, Story, HtmlText, mAbstract, mAuthor, mAttributes, mCustomAttribute, mType, mVideoUrl, mApplicationUrl, mDupOf};
		for (String s : strings)
			writeLongUTF(writer, s);
		writer.writeLong(mTimestamp);
		writer.writeLong(mLastUpdated);
		writer.writeBoolean(mRead);
		writer.writeInt(mImages.size());
		for (Enclosure image : mImages)
			writer.writeUTF(image.getUrl());
	}

	void Deserialize(DataInputStream reader) throws IOException
	{
		Id = readLongUTF(reader);
		Bookmark = readLongUTF(reader);
		Link = readLongUTF(reader);
		TitleHtml = readLongUTF(reader);
		Story = readLongUTF(reader);
		HtmlText = readLongUTF(reader);
		mAbstract = readLongUTF(reader);
		mAuthor = readLongUTF(reader);
		mAttributes = readLongUTF(reader);
		mCustomAttribute = readLongUTF(reader);
		mType = readLongUTF(reader);
		mVideoUrl = readLongUTF(reader);
		mApplicationUrl = readLongUTF(reader);
		mDupOf = readLongUTF(reader);
		mTimestamp = reader.readLong();
		mLastUpdated = reader.readLong();
		mRead = reader.readBoolean();
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
			mImages.add(new Enclosure("image", reader.readUTF(), Id + "_" + i));
	}

	/**
	 * writeUTF stops at 64K, and a forecast abstract can be longer.
	 */
	private static void writeLongUTF(DataOutputStream writer, String s) throws IOException
	{
		byte[] bytes = s.getBytes("UTF-8");
		// The value is written as a 4-byte length followed by the UTF-8 bytes; for example "é"
		// writes length 2 and then its two bytes.
		writer.writeInt(bytes.length);
		writer.write(bytes);
	}

	private static String readLongUTF(DataInputStream reader) throws IOException
	{
		byte[] bytes = new byte[reader.readInt()];
		// readFully blocks until every byte arrives, or throws EOFException when the stream ends
		// first.
		reader.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
