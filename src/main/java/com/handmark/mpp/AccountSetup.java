/*
 * Runs the launch sequence. If terms acceptance or sign-in is configured and still missing, it
 * sends the user there first; otherwise it resets per-launch state and either reuses the saved
 * user or creates one over the network. Server calls run on their own threads and report through
 * MyHandler: a finished new-user call (305) requests folders, and a finished folder call (300)
 * launches headlines or shows the connection-error dialog (106). launchHeadlines acts only on its
 * first scheduling. The posted launch task starts the content list at most once and not after
 * Back, then finishes this activity.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.c2dm.C2DMessaging;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppPushRegistration;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.AdInterstitialView;

public class AccountSetup extends Activity 
{
	private static final String TAG = "mpp:AccountSetup";
	
	/**
	 * Built with no explicit Looper on the thread that creates the activity, so its posts run on
	 * the UI thread; server threads report completion through it as ISupportProgress.
	 */
	private final MyHandler mHandler = new MyHandler();
	private boolean bHeadlinesStarted = false;
	private boolean bBackKeyPressed = false;
	private boolean mUpgrading = false;
	
	/**
	 * Zero until launchHeadlines first schedules the launch task; after that, further calls do
	 * nothing.
	 */
	private long mLaunchedAt = 0;
	
	/**
	 * Shows the connection-error dialog; exceptions are logged rather than thrown out of the
	 * posted task.
	 */
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
			try 
			{
				AccountSetup.this.showDialog(106);
			} catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
		}			
	};

	/**
	 * Refreshes the catalog on a new thread with 3 retries and a 5000 ms connect timeout; it is
	 * posted from case 300 when the catalog has expired.
	 */
	private final Runnable mUpdateCatalog = new Runnable()
	{
		public void run()
		{
			Diagnostics.i(TAG, "mUpdateCatalog.run()");
			
			MppBrowser mb = new MppBrowser(mHandler, true);
			mb.setRetryCount(3);
			mb.setConnectTimeout(5000);
			
			new Thread(mb).start();
		}
	};
	
	private final Runnable mLaunchHeadlines = new Runnable()
	{
		public void run()
		{
			Diagnostics.i(TAG, "mLaunchHeadlines.run()");

			// updateSavedVersion runs on every execution, even when the guard below skips the
			// launch.
			AppSettings.getInstance().updateSavedVersion();
			
			if (!bHeadlinesStarted && !bBackKeyPressed) 
			{
				EventLog.trackEvent("launchapp");
		
				// Set before starting the activity, so a second posted run cannot start the
				// content list again.
				bHeadlinesStarted = true;
				
				Intent intent = new Intent(AccountSetup.this, ContentListActivity.class);
				
				startActivity(intent);
				// Finishing removes this screen from the back stack behind the content list.
				AccountSetup.this.finish();
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The contexts go into Configuration first, because every later step reads settings
        // through it.
        Configuration.setApplicationContext(getApplicationContext());
        Configuration.setActivityContext(this); 

        Diagnostics.d(TAG, "onCreate");
      
        // Title removal must come before setContentView, as the platform requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        AppSettings settings = AppSettings.getInstance();
		EventLog.startSession(this);
		
		// Upgrade resets run once here, before onStart decides which screen to show; mUpgrading
		// also lets createAccount ask the server to reset the user.
		if(settings.isUpgrade())
		{
			mUpgrading = true;
			Diagnostics.d(TAG, "UPGRADE detected");
			if(Configuration.upgradeResetPromptToRate())
			{
				settings.resetLaunchCount();
			}
			if(settings.upgrade_reset_user())
			{
				Diagnostics.d(TAG, "upgrade_reset_user detected");
				settings.setAuthUser("");
				settings.setUser("");
				settings.setPassword("");
			}
			// Clearing terms acceptance makes onStart show the terms screen again when it is
			// enabled, and clearing the push opt-in flag lets launchHeadlines prompt again.
			if(settings.upgrade_clear_cache())
			{
				Diagnostics.d(TAG, "upgrade_clear_cache detected");
				settings.resetTermsConditionsAccepted();
				settings.resetPushOptinShown();
				settings.setRootToken("");
				Configuration.clearEdition();
				GroupDataCache.getInstance().clearTokens();
				GroupDataCache.getInstance().clearBookmarks();
				CacheFileTool.clearSDcard();
			}
			
		}
		
    }

    @Override
    protected void onStart() 
    {
        Diagnostics.d(TAG, "onStart");
        
        // Checks run in the order terms, registration, setup. A child that returns OK leaves this
        // activity alive, so onStart runs again on return and moves to the next unmet step.
        if(Configuration.termsConditionsLaunchEnabled() && 
        		AppSettings.getInstance().getTermsConditionsAccepted() == false)
        {
        	Intent intent = new Intent(this, SingleTaskActivity.class);
        	intent.putExtra("ACTIVITYCONTROLLER", 
        			"com.handmark.mpp.controller.activity.TermsConditions");
        	intent.putExtra("LAYOUT_ID", R.layout.terms_conditions);
        	this.startActivityForResult(intent, 0);
        	
        }
        else if(Configuration.userRegistrationEnabled() && 
        		AppSettings.getInstance().getUser().equals("") && 
        		AppSettings.getInstance().getAuthUser().equals(""))
        { 
        	Intent intent = new Intent(this, AuthActivity.class);
        	this.startActivityForResult(intent, 0);
        }
        else
        {
        	// Called from the UI thread, runOnUiThread runs the setup at once, before
        	// super.onStart.
        	runOnUiThread(
            		new Runnable()
            		{
            			public void run()
            			{
        		        	setupMppAccount();
            			}
            		});
        }
        super.onStart();
    }    
    
    @Override
    protected void onStop() 
    {
        Diagnostics.d(TAG, "onStop");
    	stopHandimation();
    	
		EventLog.endSession(this);
    	
        super.onStop();
    }    
    
    /**
     * Restarts the animation on every focus change, whether focus is gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	startHandimation();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Any child that returns canceled ends the launch, whatever its requestCode; other results
    	// lead on to the next onStart.
    	if( resultCode == RESULT_CANCELED) 
	    	this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Stops a pending delayed launch from starting the content list.
    		bBackKeyPressed = true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Only id 106 builds a dialog; any other id returns null.
        Dialog dialog = null;
        
    	LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView;

        switch (id) 
        {
        // connection error
        case 106:
	        textEntryView = factory.inflate(R.layout.account_connection_error, null);
        	dialog = new AlertDialog.Builder(AccountSetup.this)
            .setTitle(R.string.no_connection)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setView(textEntryView)
            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                    /* User clicked Exit */
					dialog.dismiss();
                }
            })
           .create();
   			// Because the activity finishes on dismiss, Exit, or any other way of closing the
   			// dialog, leaves the app.
   			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialog) {
						AccountSetup.this.finish();						
					}});
   			break;	
        default:
        	break;
        }
        
        return dialog;
    }
    
    protected void setupMppAccount() 
    {
		// Custom data, the user agent, session usage and interstitial view counters are reset on
		// each launch, before any server call starts.
		CustomDataManager.getInstance().initialize();
        Configuration.getUserAgent();

		MppServerBase.clearSessionUsage();
		AdInterstitialView.resetViewCounters();

    	// An empty saved user means no account yet. When editions are supported and none is set,
    	// edition choice comes first, and returning from it reruns onStart.
    	if (AppSettings.getInstance().getUser().equals("")) 
        {
    		if (Configuration.supportsEditions() && !Configuration.isEditionSet()) {
    			Intent intent = new Intent(this, SelectEditionActivity.class);
    			intent.putExtra("InitialSetup", true);
    			startActivityForResult(intent, 0);              	
    		}
    		else {
	            // no user
	            Diagnostics.i(TAG, "User does not exist in shared preferences - creating account");
	
	            createAccount(true);
    		}
        } 
        else 
        {
       		AppSettings.getInstance().incrementLaunchCount();

       		if (GroupDataCache.getInstance().isAvailable())
       		{
       			// Headlines are scheduled after the splash wait while a folder refresh runs; when
       			// case 300 later calls launchHeadlines(0), the call does nothing because
       			// mLaunchedAt is already set.
       			launchHeadlines(Configuration.splash_screen_wait());
       			
       			MppRSS mf = new MppRSS(mHandler, false);
       			new Thread(mf).start();
       		}	            	
       		else 
       		{
	    		// cached data appears to be gone - re-create account information
	    		Diagnostics.e(TAG, "GroupDataCache appears to be empty - re-creating account");
	    		// An existing user with no cached groups gets a new account, as on a first run.
	    		createAccount(true);
       		}
        }
    }
    
    private void createAccount(boolean bClearSD) 
    {
    	Diagnostics.i(TAG, "createAccount");
    	// Clears the card cache, then rebuilds the bookmark list with only the root G000 entry
    	// before asking the server for a new user.
    	if (bClearSD)
    		CacheFileTool.clearSDcard();
    	// Called for its effect of creating the items cache; the result is unused.
    	ItemsDataCache.getInstance();
        GroupDataCache.getInstance().clearBookmarks();
    	Bookmark rootBookmark = new Bookmark();
        rootBookmark.Label = "All Bookmarks";
        rootBookmark.Id = "G000";
        GroupDataCache.getInstance().addBookmark(rootBookmark);

        AppSettings.getInstance().setRootToken("");
        // True only during an upgrade whose settings ask to reset the user.
        boolean resetUser = mUpgrading && AppSettings.getInstance().upgrade_reset_user();
        MppNewUser newUser = new MppNewUser(mHandler, false, resetUser);
        
        newUser.setConnectTimeout(5000);
        newUser.setRetryCount(3);
        
        // MyHandler's case 305 logs this call's completion and then requests folders.
        new Thread(newUser).start();
    }
    
    private void launchHeadlines(int delay)
    {
    	// Only the first call schedules the launch, and mLaunchedAt records that it did.
    	if(mLaunchedAt <= 0)
    	{
    		if(Configuration.pushEnabled())
    		{
    			// show push optin dialog if push prompt enabled and
    			// optin is not already set
    			if(Configuration.pushPromptEnabled() && 
    					AppSettings.getInstance().getPushOptinShown() == false)
    	        {
    	        	// start different intent for push optin dialog
    	        	Intent intent = new Intent(this, SingleTaskActivity.class);
    	        	intent.putExtra("ACTIVITYCONTROLLER", 
    	        			"com.handmark.mpp.controller.activity.PushOptin");
    	        	intent.putExtra("LAYOUT_ID", R.layout.push_optin);
    	        	this.startActivity(intent);
    	        	return;
    	        }
    			
    			// start C2DM registration if automatic alerts are enabled
    			else if(AppSettings.getInstance().getPushAlertsEnabled())
    			{
    				// A stored registration id is resent to the server on a new thread; otherwise
    				// C2DM registration starts with the configured sender id.
    				String regId = C2DMessaging.getRegistrationId(this);
    				if(regId != null && regId.length() > 0)
    				{
    					// already registered, send it to server
    					MppPushRegistration p = new MppPushRegistration(regId, false);
    					new Thread(p).start();
    				}
    				else
    				{
    					// not registered before, start registration
    					C2DMessaging.register(this, Configuration.pushSenderId());
    				}
    			}
    				
    		}
    		// A positive delay, such as the splash wait, postpones the launch; zero or less posts
    		// it at once.
    		if(delay > 0)
    		{
    			mHandler.postDelayed(mLaunchHeadlines, delay);
    		}
    		else
    		{
    			mHandler.post(mLaunchHeadlines);	
    		}
    		
    		mLaunchedAt = System.currentTimeMillis();
    	}
    }
    
	private void startHandimation() 
	{
		ImageView progress = (ImageView) findViewById(R.id.hand_layout);
		if (progress != null) {

			progress.setVisibility(View.VISIBLE);
			// setCallback ties frame changes to the view, and setVisible(true, true) restarts the
			// animation from its first frame.
			AnimationDrawable frameAnimation = (AnimationDrawable) progress.getDrawable();
			frameAnimation.setCallback(progress);
			frameAnimation.setVisible(true, true);
		}		
	}

	private void stopHandimation()
	{
		ImageView img = (ImageView) findViewById(R.id.hand_layout);
		if (img != null) 
		{
			AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
			frameAnimation.stop();
			// Clearing the callback after stop detaches the drawable from the view.
			frameAnimation.setCallback(null);
		}
	}

	private void requestFolders()
	{
		// A folder request with no retry count set; case 300 logs its completion as MppRSS.
		MppRSS mf = new MppRSS(mHandler, true);
		mf.setConnectTimeout(5000);

		new Thread(mf).start();
	}
	
	private class MyHandler extends Handler implements ISupportProgress 
	{
		
		/**
		 * Holds the last completion code from any call; the failure check below reads it.
		 */
		public int mCompletionCode = 0;
		
		public void onStartProgress(MppServerBase ps) {	
			
		}
		
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			int id = ps.getCallId();
			mCompletionCode = completionCode;
			// new user call failed
			if((AccountSetup.this.mHandler.mCompletionCode != MppServerBase.OK) &&
				id==305) {				
				post(AccountSetup.this.mFinishedProgressTask);
			}

			switch (id) {			
			case 300:	
				Diagnostics.i(TAG, "MppRSS complete");
		
				// An expired catalog starts a background refresh alongside either the launch path
				// or the error path.
				if(AppSettings.getInstance().isCatalogExpired())
				{
					AccountSetup.this.mHandler.post(AccountSetup.this.mUpdateCatalog);
				}
				
				// With groups cached, headlines launch at once. Otherwise the folder request failed
				// or brought no folders, and the connection error dialog, 106, shows.
				if(GroupDataCache.getInstance().isAvailable())
				{
					launchHeadlines(0);
				}
				else
				{
		    		post(AccountSetup.this.mFinishedProgressTask);
				}

				break;			

			case 304:	
				Diagnostics.i(TAG, "MppBrowser complete");
				
				break;

			case 305:
				Diagnostics.i(TAG, "MppNewUser complete");
				EventLog.trackEvent("newuser");
				
				if(!AppSettings.getInstance().getUser().equals(""))
				{
					requestFolders();
				}
				else
				{
					Diagnostics.e(TAG, "No user defined");
				}
				
				break;											
			}
		}

		public void onAccountError(MppServerBase ps) 
		{
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc)
		{
		}

		@Override
		public void onCommandError(ISupportSupercall sc)
		{
		}		
	};

}
