package com.handmark.express.common;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * A batch of calls in one request. Call i adds "&c{i}=COMMAND" and its own parameters; the reply
 * holds one section per call, "<COMMAND>body</COMMAND>", in order, and each call reads its body.
 */
public class SupercallProxyServer extends ProxyServerBase
{
	private static final String TAG = "express:SupercallProxyServer";

	public ArrayList<ISupportSupercall> Items = new ArrayList<ISupportSupercall>();
	boolean mAccountMgmt = false;

	public SupercallProxyServer(ISupportProgress progress)
	{
		super(progress);
		mBasePage = "supercall.php?";
	}

	public static SupercallProxyServer InitializeContentRequest(ISupportProgress progress)
	{
		return new SupercallProxyServer(progress);
	}

	public boolean isAccountMgmt()
	{
		return mAccountMgmt;
	}

	/**
	 * Appends the key of parameter paramNo of call callIndex; the caller appends the value.
	 */
	public static void SupercallURLElement(String productId, int callIndex, int paramNo, StringBuilder url)
	{
		url.append("&").append(productId).append("_").append(callIndex).append("_p").append(paramNo).append("=");
	}

	public static void AccountMgmtURLElement(int callIndex, String command, String key, StringBuilder url)
	{
		url.append("&").append(command).append("_").append(callIndex).append("_").append(key).append("=");
	}

	@Override
	public int getCallId()
	{
		return Items.size() > 0 ? Items.get(0).getCallId() : 0;
	}

	@Override
	protected String ConstructURL()
	{
		StringBuilder url = new StringBuilder(super.ConstructURL());
		try
		{
			url.append(ConstructCommonURLComponents(mAccountMgmt ? "account" : "supercall"));
		}
		catch (NoAccountException e)
		{
			if (mProgress != null)
				mProgress.onAccountError(this);
			return "";
		}
		for (int i = 0; i < Items.size(); i++)
		{
			url.append("&c").append(i).append("=").append(Items.get(i).getCommand());
			Items.get(i).ConstructURL(i, url);
		}
		return url.toString();
	}

	/**
	 * Each call reads from just past its section's opening tag; the proxy told of the outcome.
	 */
	@Override
	protected int handleResponse(byte[] data) throws Exception
	{
		super.handleResponse(data);
		String reply = new String(data, "ISO-8859-1");
		int pos = 0;
		for (ISupportSupercall sc : Items)
		{
			String tag = "<" + sc.getCommand() + ">";
			int start = reply.indexOf(tag, pos);
			boolean ok = false;
			if (start >= 0)
			{
				pos = start + tag.length();
				setReadPos(pos);
				setDelimiter("~");
				try
				{
					ok = sc.ProcessResponse(this);
				}
				catch (EOFException e)
				{
					Diagnostics.e(TAG, sc.getCommand() + " reply ended early");
				}
			}
			if (mProgress != null)
			{
				if (ok)
					mProgress.onCommandCompleted(sc);
				else
					mProgress.onCommandError(sc);
			}
		}
		return OK;
	}
}
