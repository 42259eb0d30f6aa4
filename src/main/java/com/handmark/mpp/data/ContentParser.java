package com.handmark.mpp.data;

/**
 * Turns an item's abstract into the object that Story.getParsedContent returns.
 */
public interface ContentParser
{
	void setItemId(String id);

	void parse(byte[] content, ParsedContentListener listener);
}
