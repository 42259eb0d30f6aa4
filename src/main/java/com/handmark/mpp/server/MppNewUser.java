package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

import org.w3c.dom.Document;

/**
 * Call 305: the content server makes an account and sends back its user name, which is stored.
 * A known user is given back unless bForce or bResetUser asks for a new one.
 */
public class MppNewUser extends MppServerBase
{
	private boolean mForce;
	private boolean mResetUser;

	public MppNewUser(ISupportProgress progress, boolean bForce, boolean bResetUser)
	{
		super(progress);
		mForce = bForce;
		mResetUser = bResetUser;
	}

	@Override
	public int getCallId()
	{
		return 305;
	}

	@Override
	protected String ConstructURL()
	{
		AppSettings settings = AppSettings.getInstance();
		return contentUrl("newuser") + "&force=" + (mForce || mResetUser ? 1 : 0) + "&auth=" + encode(settings.getAuthUser())
			+ "&password=" + encode(settings.getPassword()) + "&edition=" + encode(Configuration.getEdition());
	}

	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		Document doc = parseXml(data);
		String user = doc.getDocumentElement().getAttribute("id");
		if (user.length() == 0)
			return NETWORK_UNAVAILABLE;
		AppSettings.getInstance().setUser(user);
		return OK;
	}
}
