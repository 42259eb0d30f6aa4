package com.handmark.mpp.PEX;

import static com.handmark.mpp.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.SingleTaskActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A new install of the app for each test: Robolectric keeps the app's static state between the
 * tests of one process, as a process that never ends would.
 */
public class PexTestSupport
{
	private static final String[] SINGLETONS = {"com.handmark.mpp.data.Configuration", "com.handmark.mpp.data.AppSettings",
		"com.handmark.mpp.data.GroupDataCache", "com.handmark.mpp.data.ItemsDataCache", "com.handmark.mpp.data.CustomDataManager",
		"com.handmark.mpp.data.EnclosureImageCache", "com.handmark.mpp.data.WidgetDataCache", "com.handmark.express.common.ExpressSettings"};

	/**
	 * The app's process ends: its singletons are dropped, its files stay.
	 */
	public static void endProcess() throws Exception
	{
		for (String name : SINGLETONS)
			for (Field field : Class.forName(name).getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive())
				{
					field.setAccessible(true);
					field.set(null, null);
				}
	}

	/**
	 * A first launch from the launcher icon as AppTestSupport.launchApp, answering the push opt-in.
	 */
	public static ActivityController<ContentListActivity> launchApp(boolean alerts) throws Exception
	{
		endProcess();
		server();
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
}
