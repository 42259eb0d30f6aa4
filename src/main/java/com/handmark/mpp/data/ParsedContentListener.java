/*
 * Callback through which a content parser hands back the object it built from an item's abstract.
 */
package com.handmark.mpp.data;

public interface ParsedContentListener
{
	void onContentParsed(Object content);
}
