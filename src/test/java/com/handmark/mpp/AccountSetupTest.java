/*
 * Checks AccountSetup's first-launch flow against the server from server(). A new user ends up
 * created on the server with folders and items cached, while a returning user goes on to
 * ContentListActivity without a new account. Declining the terms finishes the activity with no
 * user, and a failed server call shows a no_connection dialog. Tests that start from scratch call
 * server() then resetProcess() before building AccountSetup, so the server runs and static app
 * state is cleared as on a new install. Tests that stop the server or hold a path put it back in
 * finally, so later tests find it running.
 */
package com.handmark.mpp;

import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest
{
	@Test
	public void newUserReachesTheMainScreenWithFoldersCached() throws Exception
	{
		ActivityController<ContentListActivity> main = launchApp();
		// The user id saved in AppSettings must be a key in the server's users map, so the account
		// was made there.
		assertTrue(server().content.users.containsKey(user()));
		assertTrue(GroupDataCache.getInstance().isAvailable());
		assertEquals("Top News", GroupDataCache.getInstance().getBookmarkById("B100").Label);
		assertEquals(5, ItemsDataCache.getInstance().getBookmarkItemById("B100").getItemsCount());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void returningUserSkipsAccountCreation() throws Exception
	{
		launchApp();
		String user = user();
		// Counting the server's users before the second launch proves that no account is added.
		int users = server().content.users.size();
		// A second AccountSetup in the same process, with no resetProcess, sees the saved user and
		// is expected to finish and start ContentListActivity by itself.
		AccountSetup setup = Robolectric.buildActivity(AccountSetup.class).setup().get();
		waitFor(() -> setup.isFinishing());
		startNext(setup, ContentListActivity.class);
		assertEquals(user, user());
		assertEquals(users, server().content.users.size());
	}

	/**
	 * Accepts the terms of a first launch and comes back to AccountSetup.
	 */
	private static AccountSetup acceptTerms(ActivityController<AccountSetup> launch, boolean accept) throws Exception
	{
		AccountSetup setup = launch.get();
		// startNext fails unless AccountSetup asked for SingleTaskActivity, the terms screen whose
		// buttons are clicked next.
		ActivityController<SingleTaskActivity> terms = startNext(setup, SingleTaskActivity.class);
		terms.get().findViewById(accept ? R.id.accept : R.id.decline).performClick();
		// AccountSetup is paused and stopped before the result arrives, as when another activity
		// covers it; the caller restarts and resumes it afterwards.
		launch.pause().stop();
		// The terms intent comes back with RESULT_OK or RESULT_CANCELED to match the button
		// clicked.
		shadowOf(setup).receiveResult(terms.getIntent(), accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return setup;
	}

	@Test
	public void declinedTermsCloseTheApp() throws Exception
	{
		// server() only makes sure the server runs; resetProcess then clears state left by other
		// tests, so AccountSetup sees no user.
		server();
		resetProcess();
		AccountSetup setup = acceptTerms(Robolectric.buildActivity(AccountSetup.class).setup(), false);
		assertTrue(setup.isFinishing());
		assertEquals("", user());
	}

	@Test
	public void failedNewUserCallShowsDialog106AndCloses() throws Exception
	{
		server();
		resetProcess();
		ActivityController<AccountSetup> launch = Robolectric.buildActivity(AccountSetup.class).setup();
		// Stopping the server before the terms are accepted makes the new-user call fail.
		StandInServer.stop();
		try
		{
			AccountSetup setup = acceptTerms(launch, true);
			// Restarting and resuming AccountSetup after the result is what moves the flow on, as
			// in launchApp.
			launch.restart().resume();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals(setup.getString(R.string.no_connection), shadowOf(dialog).getTitle().toString());
			// Pressing the dialog's positive button is expected to finish AccountSetup.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> setup.isFinishing());
		}
		finally
		{
			// Starts the server again whatever happened, since other tests call server() and
			// expect it up.
			StandInServer.start();
		}
	}

	@Test
	public void failedFolderCallAfterANewUserShowsDialog106() throws Exception
	{
		StandInServer server = server();
		resetProcess();
		ActivityController<AccountSetup> launch = Robolectric.buildActivity(AccountSetup.class).setup();
		// Holding /mpp/rss keeps the folder request waiting, so the new user is created first and
		// the server can be stopped before any folder reply goes out.
		server.hold("/mpp/rss");
		try
		{
			acceptTerms(launch, true);
			launch.restart().resume();
			// A non-empty user means the new-user call succeeded; only then is the server stopped,
			// so the failure falls on the held folder call.
			waitFor(() -> !user().equals(""));
			StandInServer.stop();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			assertEquals(launch.get().getString(R.string.no_connection), shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getTitle().toString());
		}
		finally
		{
			// Releases the held path before starting the server, so later tests see neither the
			// hold nor a stopped server.
			server.release("/mpp/rss");
			StandInServer.start();
		}
	}
}
