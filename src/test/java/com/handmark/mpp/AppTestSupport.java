package com.handmark.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Runs the app as a user would, against the stand-in servers of stubs/.
 */
public class AppTestSupport
{
	public static StandInServer server() throws Exception
	{
		return StandInServer.start();
	}

	/**
	 * Lets the main looper and the worker threads run until the condition holds, 20 s at most.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 800; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting");
	}

	/**
	 * Starts the activity an activity asked for, as the system would.
	 */
	public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getName() + ", got " + intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * The classes whose static state lives as long as the app's process. Robolectric keeps one
	 * class loader for many tests, so each test's app starts by clearing it, as a new process would.
	 */
	private static final String[] PROCESS_STATE = {
		"com.handmark.mpp.data.Configuration", "com.handmark.mpp.data.AppSettings", "com.handmark.mpp.data.GroupDataCache",
		"com.handmark.mpp.data.ItemsDataCache", "com.handmark.mpp.data.CustomDataManager",
		"com.handmark.mpp.data.AdvertisingCache", "com.handmark.mpp.data.EnclosureImageCache", "com.handmark.mpp.data.LocationUtils",
		"com.handmark.mpp.server.MppBrowser", "com.handmark.express.common.ExpressSettings",
		"com.handmark.express.common.SuperCallAccountMgmt", "com.handmark.gateway.modules.ModuleManager",
		"com.handmark.express.scores.ModuleAdapter", "com.handmark.mpp.data.WidgetDataCache", "com.handmark.express.movies.DataCache",
	};

	public static void resetProcess() throws Exception
	{
		awaitAppThreads();
		for (String name : PROCESS_STATE)
			for (Field field : Class.forName(name).getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() != Object.class)
				{
					field.setAccessible(true);
					Object value = field.get(null);
					if (value instanceof Collection)
						((Collection<?>)value).clear();
					else if (value instanceof Map && !(value instanceof Properties))
						((Map<?, ?>)value).clear();
					else if (field.getType().isPrimitive())
						field.set(null, field.getType() == boolean.class ? (Object)false : field.getType() == long.class ? (Object)0L : (Object)0);
					else
						field.set(null, null);
				}
	}

	/**
	 * Lets the app read the device's location, with the device's location on; or not.
	 */
	public static void allowLocation(boolean allowed)
	{
		Application app = RuntimeEnvironment.getApplication();
		if (allowed)
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		else
			shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLocationEnabled(allowed);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, allowed);
	}

	/**
	 * Waits, 5 s at most, for the app's worker threads of the test before to end, and drops what
	 * they posted, so that none reports into the next test's app.
	 */
	private static void awaitAppThreads() throws InterruptedException
	{
		for (int i = 0; i < 100 && appThreadRunning(); i++)
			Thread.sleep(50);
		((ShadowPausedMessageQueue)Shadow.extract(Looper.getMainLooper().getQueue())).reset();
	}

	private static boolean appThreadRunning()
	{
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.handmark."))
						return true;
		return false;
	}

	public static ActivityController<ContentListActivity> launchApp() throws Exception
	{
		return launchApp(false);
	}

	/**
	 * A first launch from the launcher icon: terms accepted, push alerts taken or declined, until
	 * the main screen opens.
	 */
	public static ActivityController<ContentListActivity> launchApp(boolean alerts) throws Exception
	{
		server();
		resetProcess();
		allowLocation(true);
		ActivityController<AccountSetup> launch = Robolectric.buildActivity(AccountSetup.class).setup();
		final AccountSetup setup = launch.get();
		ActivityController<SingleTaskActivity> terms = startNext(setup, SingleTaskActivity.class);
		terms.get().findViewById(R.id.accept).performClick();
		launch.pause().stop();
		shadowOf(setup).receiveResult(terms.getIntent(), Activity.RESULT_OK, null);
		launch.restart().resume();
		waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
		ActivityController<SingleTaskActivity> optin = startNext(setup, SingleTaskActivity.class);
		optin.get().findViewById(alerts ? R.id.push_yes : R.id.push_no).performClick();
		launch.pause().stop().restart().resume();
		waitFor(() -> setup.isFinishing());
		return startNext(setup, ContentListActivity.class);
	}

	public static String user()
	{
		return AppSettings.getInstance().getUser();
	}
}
