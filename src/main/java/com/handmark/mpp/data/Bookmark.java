/*
 * One node of the bookmark tree, filled either from a server XML element by setAttributes or from
 * a cache stream by Deserialize. Serialize and Deserialize use the same field order. The kind
 * tests match whole space-separated words of the kind attribute.
 */
package com.handmark.mpp.data;

import android.graphics.Color;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A folder, group or channel of the bookmark tree. Its kinds are the words of the server's kind
 * attribute.
 */
public class Bookmark
{
	public String Id = "";
	public String Label = "";

	private String mParentId = "";
	private String mAttribute = "";
	private String mKind = "";
	private String mContent = "";
	private String mIconUrl = "";
	private int mFeedCount = 0;
	private int mDisplayIndex = 0;
	private int mColor = -1;
	/**
	 * getChildBookmarks returns this list itself, so callers add to or read the same list.
	 */
	private ArrayList<Bookmark> mChildren = new ArrayList<Bookmark>();

	public Bookmark()
	{
	}

	public Bookmark(String id, String label, String parentId)
	{
		Id = id;
		Label = label;
		mParentId = parentId;
	}

	public String getParentId()
	{
		return mParentId;
	}

	public String getAttribute()
	{
		return mAttribute;
	}

	public String getContent()
	{
		return mContent;
	}

	public int getFeedCount()
	{
		return mFeedCount;
	}

	public boolean feedsExist()
	{
		return mFeedCount > 0;
	}

	public int getDisplayIndex()
	{
		return mDisplayIndex;
	}

	/**
	 * -1 when no colour is set.
	 */
	public int getColor()
	{
		return mColor;
	}

	/**
	 * Takes "RRGGBB" or the short "RGB" form, with or without '#'.
	 */
	public void parseColor(String hex)
	{
		// Example: "#f80" loses its '#', becomes "ff8800" and is parsed as "#ff8800". Other
		// malformed input makes Color.parseColor throw IllegalArgumentException.
		hex = hex.replace("#", "");
		if (hex.length() == 3)
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		mColor = Color.parseColor("#" + hex);
	}

	public Enclosure getFolderIcon(boolean bDirect)
	{
		if (mIconUrl.length() == 0)
			return null;
		// The first argument asks for "image-direct" or "image"; there is no enclosure when no
		// icon URL is set.
		return new Enclosure(bDirect ? "image-direct" : "image", mIconUrl, Id);
	}

	public ArrayList<Bookmark> getChildBookmarks()
	{
		return mChildren;
	}

	private boolean isKind(String kind)
	{
		// Padding both sides matches whole words: with kind "alert saved", "saved" matches but
		// "save" does not.
		return (" " + mKind + " ").contains(" " + kind + " ");
	}

	public boolean isAlert()
	{
		return isKind("alert");
	}

	public boolean isSportsScore()
	{
		return isKind("scores");
	}

	public boolean isSaved()
	{
		return isKind("saved");
	}

	public boolean isStore()
	{
		return isKind("store");
	}

	public boolean noLimit()
	{
		return isKind("nolimit");
	}

	public boolean isSportsTeams()
	{
		return isKind("teams");
	}

	public boolean isFootballContent()
	{
		return isKind("football");
	}

	public boolean isUpgrade()
	{
		return isKind("upgrade");
	}

	public boolean isCatLeaf()
	{
		return isKind("catleaf");
	}

	/**
	 * Takes the attributes of a bookmark element of the content server's reply.
	 */
	void setAttributes(org.w3c.dom.Element e)
	{
		// DOM getAttribute returns "" for a missing attribute, so absent fields become empty
		// strings.
		Id = e.getAttribute("id");
		Label = e.getAttribute("label");
		mParentId = e.getAttribute("parent");
		mAttribute = e.getAttribute("attr");
		mKind = e.getAttribute("kind");
		mContent = e.getAttribute("content");
		mIconUrl = e.getAttribute("icon");
		// Empty counts become 0; non-numeric ones throw NumberFormatException.
		mFeedCount = parseInt(e.getAttribute("feeds"));
		mDisplayIndex = parseInt(e.getAttribute("index"));
		// Without a color attribute, mColor keeps its earlier value.
		if (e.getAttribute("color").length() > 0)
			parseColor(e.getAttribute("color"));
	}

	private static int parseInt(String value)
	{
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	/**
	 * Children are not written; Deserialize must read the same fields in this order.
	 */
	void Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(Id);
		writer.writeUTF(Label);
		writer.writeUTF(mParentId);
		writer.writeUTF(mAttribute);
		writer.writeUTF(mKind);
		writer.writeUTF(mContent);
		writer.writeUTF(mIconUrl);
		writer.writeInt(mFeedCount);
		writer.writeInt(mDisplayIndex);
		writer.writeInt(mColor);
	}

	void Deserialize(DataInputStream reader) throws IOException
	{
		Id = reader.readUTF();
		Label = reader.readUTF();
		mParentId = reader.readUTF();
		mAttribute = reader.readUTF();
		mKind = reader.readUTF();
		mContent = reader.readUTF();
		mIconUrl = reader.readUTF();
		mFeedCount = reader.readInt();
		mDisplayIndex = reader.readInt();
		mColor = reader.readInt();
	}
}
