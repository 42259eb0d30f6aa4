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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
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
	 * A first launch from the launcher icon: terms accepted, push alerts declined, until the main
	 * screen opens.
	 */
	public static ActivityController<ContentListActivity> launchApp() throws Exception
	{
		server();
		dropSingletons();
		ActivityController<AccountSetup> launch = Robolectric.buildActivity(AccountSetup.class).setup();
		final AccountSetup setup = launch.get();
		ActivityController<SingleTaskActivity> terms = startNext(setup, SingleTaskActivity.class);
		terms.get().findViewById(R.id.accept).performClick();
		launch.pause().stop();
		shadowOf(setup).receiveResult(terms.getIntent(), Activity.RESULT_OK, null);
		launch.restart().resume();
		waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
		ActivityController<SingleTaskActivity> optin = startNext(setup, SingleTaskActivity.class);
		optin.get().findViewById(R.id.push_no).performClick();
		launch.pause().stop().restart().resume();
		waitFor(() -> setup.isFinishing());
		return startNext(setup, ContentListActivity.class);
	}

	/**
	 * Robolectric runs every test in one class loader, so the app's singletons would outlive a test:
	 * each launch drops them, as a fresh install would.
	 */
	private static void dropSingletons() throws Exception
	{
		Path root = Paths.get("target/classes");
		for (Iterator<Path> it = Files.walk(root).iterator(); it.hasNext();)
		{
			String name = root.relativize(it.next()).toString();
			if (!name.endsWith(".class"))
				continue;
			Class<?> type = Class.forName(name.replace('/', '.').replace(".class", ""), false, AppTestSupport.class.getClassLoader());
			for (Field field : type.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type)
				{
					field.setAccessible(true);
					field.set(null, null);
				}
		}
	}

	public static String user()
	{
		return AppSettings.getInstance().getUser();
	}
}
