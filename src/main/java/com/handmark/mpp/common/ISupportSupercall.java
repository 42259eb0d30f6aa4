package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;

/**
 * One call inside a batched proxy request: it adds its parameters to the URL and reads its own
 * part of the reply.
 */
public interface ISupportSupercall
{
	String getDesc();

	String getCommand();

	Object getResponseContent();

	int getCallId();

	void ConstructURL(int index, StringBuilder url);

	boolean ProcessResponse(MppServerBase ps) throws EOFException;
}
