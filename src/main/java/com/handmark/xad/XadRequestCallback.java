/*
 * Hooks that XadRequest.run calls on its own thread, at start and at completion.
 */
package com.handmark.xad;

public interface XadRequestCallback
{
	void onRequestStart(XadRequest request);

	void onRequestComplete(XadRequest request);
}
