package com.handmark.express.common;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;

/**
 * A call to the express proxy server: the URL is the proxy's address, the page and the common
 * parameters; the reply is read as tokens, the TokenParser way.
 */
public class ProxyServerBase extends MppServerBase
{
	private static final String TAG = "express:ProxyServerBase";

	public byte[] data = null;
	protected String mBasePage = "";
	protected boolean mAllowNoAccount = false;
	private TokenParser mParser = null;

	public ProxyServerBase(ISupportProgress progress)
	{
		super(progress);
	}

	/**
	 * A request that makes the account, so it runs without one.
	 */
	public static SupercallProxyServer InitializeAcctMgmtRequest(ISupportProgress progress)
	{
		SupercallProxyServer ps = new SupercallProxyServer(progress);
		ps.mAccountMgmt = true;
		return ps;
	}

	public void setAllowNoAccount(boolean allow)
	{
		mAllowNoAccount = allow;
	}

	@Override
	public int getCallId()
	{
		return 0;
	}

	@Override
	protected String ConstructURL()
	{
		return Configuration.getProperty("proxy_server_url") + mBasePage;
	}

	/**
	 * The command, the account and the language.
	 */
	protected String ConstructCommonURLComponents(String command) throws NoAccountException
	{
		String auid = ExpressSettings.getInstance().getAUID();
		if (auid.length() == 0 && !mAllowNoAccount)
			throw new NoAccountException();
		return "cmd=" + command + "&auid=" + encode(auid) + "&lang=" + Configuration.getLanguage();
	}

	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		this.data = data;
		mParser = new TokenParser(data);
		return OK;
	}

	public void setDelimiter(String delimiter)
	{
		mParser.SetDelimiter(delimiter);
	}

	public String NextToken() throws EOFException
	{
		return mParser.NextToken();
	}

	public int getReadPos()
	{
		return mParser.readPos;
	}

	public void setReadPos(int pos)
	{
		mParser.readPos = pos;
		mParser.eof = pos >= data.length;
	}

	/**
	 * The token after an "error" token is the server's message.
	 */
	public void HandleError(String token)
	{
		try
		{
			Diagnostics.e(TAG, "proxy error: " + NextToken());
		}
		catch (EOFException e)
		{
			Diagnostics.e(TAG, "proxy error: " + token);
		}
	}
}
