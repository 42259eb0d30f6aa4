/*
 * Keeps the proxy account's state in a private SharedPreferences file through one lazily built
 * instance: the AUID and one "created_" flag per channel, each write committed at once. The
 * in-process flag lives only in memory and is read and written under the instance lock.
 */
package com.handmark.express.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;

/**
 * The proxy account: its AUID and the channels it was made for. Only one creation runs at a time
 * in the process.
 */
public class ExpressSettings
{
	private static final String PREFS = "ExpressSettings";
	private static final String AUID = "auid";
	private static final String CREATED = "created_";
	private static ExpressSettings mInstance = null;

	private SharedPreferences mPrefs;
	private boolean mAccountCreateInProcess = false;

	/**
	 * Synchronized so racing first calls build only one instance; the application context must
	 * already be set in Configuration.
	 */
	public static synchronized ExpressSettings getInstance()
	{
		if (mInstance == null)
			mInstance = new ExpressSettings();
		return mInstance;
	}

	private ExpressSettings()
	{
		mPrefs = Configuration.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public String getAUID()
	{
		// Returns "" until an AUID has been stored.
		return mPrefs.getString(AUID, "");
	}

	public void setAUID(String auid)
	{
		mPrefs.edit().putString(AUID, auid).commit();
	}

	public boolean isAccountCreated(String channel)
	{
		// The key is "created_" plus the channel, so each channel has its own flag, false by
		// default.
		return mPrefs.getBoolean(CREATED + channel, false);
	}

	public void setAccountCreated(String channel)
	{
		mPrefs.edit().putBoolean(CREATED + channel, true).commit();
	}

	public synchronized boolean isAccountCreateInProcess()
	{
		return mAccountCreateInProcess;
	}

	public synchronized void setAccountCreateInProcess(boolean inProcess)
	{
		mAccountCreateInProcess = inProcess;
	}
}
