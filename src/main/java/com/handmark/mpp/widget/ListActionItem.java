package com.handmark.mpp.widget;

/**
 * A row that acts rather than shows an item: "Add Location", or the "no items" text.
 */
public class ListActionItem
{
	public String BookmarkId;
	public String Id;
	public String Label;
	/**
	 * -1 for no icon.
	 */
	public int IconResId;

	public ListActionItem(String bookmarkId, String actionId, String label, int iconResId)
	{
		BookmarkId = bookmarkId;
		Id = actionId;
		Label = label;
		IconResId = iconResId;
	}
}
