package com.handmark.mpp.data;

/**
 * A bookmark group offered in a list to pick from, with its folder icon.
 */
public class GroupListItem
{
	private String mId;
	private String mLabel;
	private Enclosure mImage = null;

	public GroupListItem(String id, String label)
	{
		mId = id;
		mLabel = label;
	}

	public String getId()
	{
		return mId;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public Enclosure getImageEnclosure()
	{
		return mImage;
	}

	public void setImageEnclosure(Enclosure image)
	{
		mImage = image;
	}

	/**
	 * 0: a group shows its folder icon only.
	 */
	public int getIconResourceId()
	{
		return 0;
	}
}
