package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

/**
 * Receives the progress of a server call. Every method is called on the call's worker thread.
 */
public interface ISupportProgress
{
	void onStartProgress(MppServerBase ps);

	void onFinishedProgress(MppServerBase ps, int completionCode);

	void onCommandCompleted(ISupportSupercall sc);

	void onCommandError(ISupportSupercall sc);

	void onAccountError(MppServerBase ps);
}
