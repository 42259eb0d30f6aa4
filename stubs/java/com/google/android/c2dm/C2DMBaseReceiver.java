/*
 * Registration intents update the stored id before the callback runs, except on error; message
 * intents go to onMessage, and other actions are ignored.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the library's base service: it stores a new registration id and turns the
 * registration and message intents into the app's callbacks.
 */
public abstract class C2DMBaseReceiver extends IntentService
{
	public C2DMBaseReceiver(String senderId)
	{
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (C2DMessaging.REGISTRATION.equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra("registration_id");
			if (intent.getStringExtra("error") != null)
				onError(context, intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
			{
				C2DMessaging.setRegistrationId(context, "");
				onUnregistered(context);
			}
			else
			{
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		}
		else if (C2DMessaging.RECEIVE.equals(intent.getAction()))
			onMessage(context, intent);
	}
}
