/*
 * Singleton over the "AppSettings" SharedPreferences, created from the application context that
 * Configuration must already hold. Strings default to "", most booleans fall back to the property
 * of their key, and ad counts come straight from properties. Every write commits at once.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The user's persisted settings. Values not yet stored fall back to the properties of the same
 * name.
 */
public class AppSettings
{
	private static final String PREFS = "AppSettings";
	private static final String USER = "user";
	private static final String AUTH_USER = "auth_user";
	private static final String PASSWORD = "password";
	private static final String ROOT_TOKEN = "root_token";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String SAVED_VERSION = "saved_version";
	private static final String TERMS_ACCEPTED = "terms_accepted";
	private static final String PUSH_OPTIN_SHOWN = "push_optin_shown";
	private static final String PUSH_ALERTS = "push_alerts";
	private static final String TOP_BOOKMARK = "top_bookmark";
	private static final String CATALOG_UPDATED = "catalog_updated";
	private static final long CATALOG_LIFETIME = 24 * 60 * 60 * 1000L;

	private static AppSettings mInstance = null;
	private SharedPreferences mPrefs;

	/**
	 * Synchronized, so concurrent first calls create one instance.
	 */
	public static synchronized AppSettings getInstance()
	{
		if (mInstance == null)
			mInstance = new AppSettings();
		return mInstance;
	}

	private AppSettings()
	{
		mPrefs = Configuration.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String getString(String key)
	{
		return mPrefs.getString(key, "");
	}

	private void putString(String key, String value)
	{
		// commit writes synchronously, so the value is on disk when this returns.
		mPrefs.edit().putString(key, value).commit();
	}

	private boolean getBoolean(String key)
	{
		// Example: if "download_images" was never stored and its property is "1", this returns
		// true; a stored value always wins.
		return mPrefs.getBoolean(key, Configuration.getProperty(key).equals("1"));
	}

	private void putBoolean(String key, boolean value)
	{
		mPrefs.edit().putBoolean(key, value).commit();
	}

	private int getPropertyInt(String key)
	{
		String value = Configuration.getProperty(key);
		// An empty property gives 0; a non-numeric one throws NumberFormatException.
		return value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	public String getUser()
	{
		return getString(USER);
	}

	public void setUser(String user)
	{
		putString(USER, user);
	}

	public String getAuthUser()
	{
		return getString(AUTH_USER);
	}

	public void setAuthUser(String user)
	{
		putString(AUTH_USER, user);
	}

	public String getPassword()
	{
		return getString(PASSWORD);
	}

	public void setPassword(String password)
	{
		putString(PASSWORD, password);
	}

	public void setRootToken(String token)
	{
		putString(ROOT_TOKEN, token);
	}

	public String getDistribution()
	{
		return Configuration.getProperty("distribution");
	}

	public void incrementLaunchCount()
	{
		// Read, add one and write; the first call after a reset stores 1.
		mPrefs.edit().putInt(LAUNCH_COUNT, mPrefs.getInt(LAUNCH_COUNT, 0) + 1).commit();
	}

	public void resetLaunchCount()
	{
		mPrefs.edit().putInt(LAUNCH_COUNT, 0).commit();
	}

	private int getVersionCode()
	{
		Context context = Configuration.getApplicationContext();
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// 0 is also the "nothing saved" value used by isUpgrade.
			return 0;
		}
	}

	/**
	 * An upgrade is a run whose version differs from the one the last run stored; a first run is
	 * none.
	 */
	public boolean isUpgrade()
	{
		int saved = mPrefs.getInt(SAVED_VERSION, 0);
		// Example: saved 0 (first run) gives false; saved 12 with code 13 gives true; saved 13
		// with code 13 gives false.
		return saved != 0 && saved != getVersionCode();
	}

	public void updateSavedVersion()
	{
		// Call this only after isUpgrade has been checked; afterwards the saved code matches and
		// no upgrade is reported.
		mPrefs.edit().putInt(SAVED_VERSION, getVersionCode()).commit();
	}

	public boolean upgrade_reset_user()
	{
		return Configuration.getProperty("upgrade_reset_user").equals("1");
	}

	public boolean upgrade_clear_cache()
	{
		return Configuration.getProperty("upgrade_clear_cache").equals("1");
	}

	public boolean isCatalogExpired()
	{
		// A catalog never marked updated reads 0, so it counts as expired until setCatalogUpdated
		// runs; the lifetime is 24 hours.
		return System.currentTimeMillis() - mPrefs.getLong(CATALOG_UPDATED, 0) > CATALOG_LIFETIME;
	}

	public void setCatalogUpdated()
	{
		mPrefs.edit().putLong(CATALOG_UPDATED, System.currentTimeMillis()).commit();
	}

	public boolean getTermsConditionsAccepted()
	{
		// This flag, like the push-optin flag, defaults to false and has no property fallback.
		return mPrefs.getBoolean(TERMS_ACCEPTED, false);
	}

	public void setTermsConditionsAccepted()
	{
		putBoolean(TERMS_ACCEPTED, true);
	}

	public void resetTermsConditionsAccepted()
	{
		putBoolean(TERMS_ACCEPTED, false);
	}

	public boolean getPushOptinShown()
	{
		return mPrefs.getBoolean(PUSH_OPTIN_SHOWN, false);
	}

	public void setPushOptinShown()
	{
		putBoolean(PUSH_OPTIN_SHOWN, true);
	}

	public void resetPushOptinShown()
	{
		putBoolean(PUSH_OPTIN_SHOWN, false);
	}

	public boolean getPushAlertsEnabled()
	{
		return getBoolean(PUSH_ALERTS);
	}

	public void setPushAlertsEnabled(boolean enabled)
	{
		putBoolean(PUSH_ALERTS, enabled);
	}

	public boolean getDownloadImages()
	{
		return getBoolean("download_images");
	}

	public String flurry_partnerid()
	{
		return Configuration.getProperty("flurry_partnerid");
	}

	public String getTopBookmark()
	{
		return getString(TOP_BOOKMARK);
	}

	public void setTopBookmark(String bookmarkId)
	{
		putString(TOP_BOOKMARK, bookmarkId);
	}

	public boolean ads_show_top_fixed()
	{
		return getBoolean("ads_show_top_fixed");
	}

	public boolean ads_show_bottom()
	{
		return getBoolean("ads_show_bottom");
	}

	public boolean ads_articles_show()
	{
		return getBoolean("ads_articles_show");
	}

	public int ads_articles_show_offset()
	{
		// Like the next two counts, this is 0 when the property is empty.
		return getPropertyInt("ads_articles_show_offset");
	}

	public int ads_articles_show_max()
	{
		return getPropertyInt("ads_articles_show_max");
	}

	public int ads_articles_show_every()
	{
		return getPropertyInt("ads_articles_show_every");
	}
}
