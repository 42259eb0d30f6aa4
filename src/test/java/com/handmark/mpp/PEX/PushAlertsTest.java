/*
 * Checks push alerts through the C2DM library. It covers registration on a first launch with
 * alerts on, resending the stored id on a later launch, and a pushed message raising a
 * notification that opens its story. It also covers how the payload's fn attribute and item id
 * decide whether an alert shows. PushService.send delivers a message from within the app's
 * process, which is why each test first grants its send permission. runReceiver plays the system's
 * part by starting the C2DMReceiver service the library asked for, and Receiver flags when a
 * message's folder refresh has ended so receive can wait on it.
 */
package com.handmark.mpp.PEX;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushService;

@RunWith(RobolectricTestRunner.class)
public class PushAlertsTest
{
	private Application app;

	/**
	 * The next test, of this class or another, starts from a new install.
	 */
	@After
	public void uninstall() throws Exception
	{
		resetProcess();
	}

	@Before
	public void pushServiceHoldsItsPermission()
	{
		app = RuntimeEnvironment.getApplication();
		// The stand-in library sends from the app's process what the push service would send.
		shadowOf(app).grantPermissions(PushService.SEND_PERMISSION);
	}

	/**
	 * The library's receiver starts C2DMReceiver; the system runs it.
	 */
	private void runReceiver() throws Exception
	{
		// The start is queued later than the test thread may look, so the test waits until a
		// service intent is there.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), intent.getComponent().getClassName());
		// Creating and starting the service with start id 1 runs the intent as the system would.
		Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
	}

	private String registeredId() throws Exception
	{
		// The registration id the server holds for the current user.
		return server().content.users.get(user()).registrationId;
	}

	private Notification alert()
	{
		// The app's alert is read as notification id 1.
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void firstLaunchRegistersAndLaterLaunchesResendTheStoredId() throws Exception
	{
		launchApp(true);
		runReceiver();
		// The id the library keeps on the device must equal the one sent to the server.
		waitFor(() -> registeredId().length() > 0);
		String id = C2DMessaging.getRegistrationId(app);
		assertTrue(id.startsWith("alerts@pex.example:"));
		assertEquals(id, registeredId());

		// After the server's copy is cleared and the process reset, a new AccountSetup must resend
		// the stored id, and start no service to register again.
		server().content.users.get(user()).registrationId = "";
		resetProcess();
		Robolectric.buildActivity(AccountSetup.class).setup();
		waitFor(() -> id.equals(registeredId()));
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void alertRaisesNotificationThatOpensTheStory() throws Exception
	{
		launchApp(true);
		runReceiver();
		waitFor(() -> registeredId().length() > 0);
		String id = registeredId();
		// The reset drops the app's memory, so the alert is handled with no state left from the
		// launch.
		resetProcess();

		assertTrue(PushService.send(app, id, "<push fn=\"Alerts\"><item id=\"A802\"><title>Breaking news</title>"
			+ "<description>Recount ends</description></item></push>"));
		runReceiver();
		waitFor(() -> alert() != null);
		Notification n = alert();
		assertEquals("Recount ends", n.tickerText.toString());
		assertEquals("Breaking news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The ticker and title come from the message, but the expanded text does not; it matches
		// the story title the viewer shows below.
		assertEquals("Election results are in", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The content intent starts the viewer with FROMPUSHMESSAGE set, and the pager's current
		// page must show the alerted story.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("FROMPUSHMESSAGE", false));
		ItemViewerActivity viewer = Robolectric.buildActivity(ItemViewerActivity.class, open).setup().get();
		ContentViewGroup pager = (ContentViewGroup)viewer.findViewById(R.id.item_pager);
		TextView title = (TextView)pager.getChildAt(pager.getCurrentScreen()).findViewById(R.id.title);
		assertEquals("Election results are in", title.getText().toString());
	}

	/**
	 * C2DMReceiver as the system runs it, telling when its folder refresh is done.
	 */
	public static class Receiver extends C2DMReceiver
	{
		/**
		 * Set by onFinishedProgress and read by waitFor on the test thread; volatile makes the
		 * write visible across threads.
		 */
		volatile boolean refreshed = false;

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode)
		{
			// The parent's handling runs first, so once the flag is set any alert for the message
			// has been raised.
			super.onFinishedProgress(ps, completionCode);
			refreshed = true;
		}
	}

	private Receiver receive(String message) throws Exception
	{
		// Built without an intent and called through onMessage directly, bypassing the library's
		// receiver, then waited on until its refresh ends.
		final Receiver receiver = Robolectric.buildService(Receiver.class).create().get();
		receiver.onMessage(app, new Intent(C2DMessaging.RECEIVE).putExtra("message", message));
		waitFor(() -> receiver.refreshed);
		return receiver;
	}

	@Test
	public void payloadPicksAnAlertsFolderAndOnlyAnItemInItRaisesAnAlert() throws Exception
	{
		launchApp(true);
		// No fn: the alerts folder.
		Receiver r = receive("<push><item id=\"A801\"><title>T</title><description>D</description></item></push>");
		// The parsed folder, item id, title and description are kept on the receiver, where the
		// test reads them.
		assertEquals("B800", r.mAlertFolderId);
		assertEquals("A801", r.mItemId);
		assertEquals("T", r.mTitle);
		assertEquals("D", r.mDescription);
		assertNotNull(alert());
		((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// fn naming a folder that is no alert folder: still the alerts folder, where S101 is not.
		r = receive("<push fn=\"Top News\"><item id=\"S101\"><title>T</title><description>D</description></item></push>");
		assertEquals("B800", r.mAlertFolderId);
		assertNull(alert());

		// An item the folder does not hold.
		receive("<push fn=\"Alerts\"><item id=\"A899\"><title>T</title><description>D</description></item></push>");
		assertNull(alert());
	}
}
