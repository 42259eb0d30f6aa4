/*
 * Events of an XadView ad: requested, received, or failed with its codes.
 */
package com.handmark.xad;

public interface XadViewListener
{
	void onRequestAd(XadView view);

	void onReceiveAd(XadView view);

	void onFailedToReceiveAd(XadView view, int errorCode, int httpCode);
}
