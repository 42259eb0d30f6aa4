/*
 * Tells a caller whether account creation succeeded or failed.
 */
package com.handmark.express.common;

public interface OnAccountCreateListener
{
	void onCreateSucceeded();

	void onCreateFailed();
}
