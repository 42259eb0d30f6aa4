package com.handmark.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
		"com.handmark.gateway.widget.GatewayGuide",
	};

	public static void resetProcess() throws Exception
	{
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
