package com.handmark.mpp.widget;

/**
 * A header row between the groups of a list.
 */
public class GroupSeparator
{
	public String Label;

	public GroupSeparator(String label)
	{
		Label = label;
	}
}
