package com.handmark.mpp.server;

/**
 * Sends the device's push registration id to the content server. No one waits for it.
 */
public class MppPushRegistration extends MppServerBase
{
	private String mRegistrationId;
	private boolean mUnregister;

	public MppPushRegistration(String registrationId, boolean bUnregister)
	{
		super(null);
		mRegistrationId = registrationId;
		mUnregister = bUnregister;
	}

	@Override
	public int getCallId()
	{
		return 306;
	}

	@Override
	protected String ConstructURL()
	{
		return contentUrl("push") + "&regid=" + encode(mRegistrationId) + "&unregister=" + (mUnregister ? 1 : 0);
	}

	@Override
	protected int handleResponse(byte[] data)
	{
		return OK;
	}
}
