/*
 * Keeps the application and activity contexts in static fields and answers the app's settings from
 * them. Settings come from assets/mpp.properties, loaded once on first lookup. The chosen edition
 * lives in shared preferences. Screen size and orientation are read from the contexts' resource
 * configuration. Nearly every method reads mApplicationContext, so setApplicationContext or
 * setActivityContext must run first.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.handmark.mpp.debug.Diagnostics;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's contexts and its settings file, assets/mpp.properties. The servers' addresses are
 * properties too.
 */
public class Configuration
{
	private static final String TAG = "mpp:Configuration";
	private static final String PROPERTIES = "mpp.properties";
	private static final String EDITION = "edition";

	public static boolean AirplaneMode = false;

	private static Context mApplicationContext = null;
	private static Context mActivityContext = null;
	private static Properties mProperties = null;
	private static String mUserAgent = null;

	public static void setApplicationContext(Context context)
	{
		mApplicationContext = context;
	}

	public static Context getApplicationContext()
	{
		return mApplicationContext;
	}

	/**
	 * Every activity sets itself here when it is created and resumed.
	 */
	public static void setActivityContext(Context context)
	{
		mActivityContext = context;
		// Only the first activity fills in the application context, when nothing has set it yet.
		if (mApplicationContext == null)
			mApplicationContext = context.getApplicationContext();
	}

	public static Context getActivityContext()
	{
		return mActivityContext;
	}

	public static synchronized void InitializeProperties()
	{
		if (mProperties != null)
			return;
		// Assigned before the load, so a load that fails, for example when no context is set yet,
		// is not retried: the set stays empty and every lookup returns "".
		mProperties = new Properties();
		try
		{
			InputStream is = mApplicationContext.getAssets().open(PROPERTIES);
			mProperties.load(is);
			is.close();
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
	}

	/**
	 * Returns "" for a property that is not set.
	 */
	public static String getProperty(String key)
	{
		InitializeProperties();
		// Trimmed, so " 1 " counts as set in isPropertySet.
		return mProperties.getProperty(key, "").trim();
	}

	private static boolean isPropertySet(String key)
	{
		// Only the exact text "1" turns a flag on; "true" or "yes" leave it off.
		return getProperty(key).equals("1");
	}

	public static String getUserAgent()
	{
		if (mUserAgent == null)
			mUserAgent = getProperty("mpp-branding") + "/" + getProperty("version") + " (Linux; Android " + Build.VERSION.RELEASE + ")";
		return mUserAgent;
	}

	public static boolean termsConditionsLaunchEnabled()
	{
		return isPropertySet("terms_conditions_launch");
	}

	public static boolean userRegistrationEnabled()
	{
		return isPropertySet("user_registration");
	}

	public static boolean upgradeResetPromptToRate()
	{
		return isPropertySet("upgrade_reset_prompt_to_rate");
	}

	public static boolean pushEnabled()
	{
		return isPropertySet("push_enabled");
	}

	public static boolean pushPromptEnabled()
	{
		return isPropertySet("push_prompt");
	}

	public static String pushSenderId()
	{
		return getProperty("push_sender_id");
	}

	public static int splash_screen_wait()
	{
		// The property must hold a decimal integer; empty or other text makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getProperty("splash_screen_wait"));
	}

	/**
	 * Editions are offered when the property lists them, comma separated.
	 */
	public static boolean supportsEditions()
	{
		return getProperty("editions").length() > 0;
	}

	public static boolean isEditionSet()
	{
		return getEdition().length() > 0;
	}

	public static String getEdition()
	{
		// Stored in preferences named like the properties file, under the key "edition"; "" means
		// no edition chosen.
		return mApplicationContext.getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE).getString(EDITION, "");
	}

	public static void setEdition(String edition)
	{
		// commit writes synchronously, so the next getEdition sees the value.
		mApplicationContext.getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE).edit().putString(EDITION, edition).commit();
	}

	public static void clearEdition()
	{
		setEdition("");
	}

	public static String getSDCardRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static String sdlocation()
	{
		return getProperty("sdlocation");
	}

	public static boolean getSDCardStatus()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	private static int getScreenSize()
	{
		// Keeps only the size bits of screenLayout: small, normal, large or xlarge.
		return mApplicationContext.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static boolean isTabletLayout()
	{
		// The size constants rise with size, so this holds for both large and xlarge.
		return getScreenSize() >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isLargeLayout()
	{
		return getScreenSize() == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isXLargeLayout()
	{
		return getScreenSize() == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isPortrait()
	{
		// The activity's context is preferred, since it reflects the current orientation.
		Context context = mActivityContext != null ? mActivityContext : mApplicationContext;
		// Any orientation other than landscape, including undefined, counts as portrait.
		return context.getResources().getConfiguration().orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isLandscape()
	{
		return !isPortrait();
	}
}
