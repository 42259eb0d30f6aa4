/*
 * Base class for screen logic that keeps the hosting BaseActivity from onCreate and forwards
 * intent, resource and view lookups to it. By default only the home nav button is enabled and no
 * dialogs are created.
 */
package com.handmark.mpp.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;

/**
 * The logic of a screen that GenericActivity, GenericDialog or SingleTaskActivity hosts, named
 * by their ACTIVITYCONTROLLER extra.
 */
public class BaseActivityController
{
	private BaseActivity mActivity = null;

	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		// Every delegating getter needs this activity, so subclasses call super.onCreate before
		// using them.
		mActivity = activity;
	}

	public void onStop()
	{
	}

	public boolean onIsNavButtonEnabled(int navButtonId, View contentView)
	{
		// Subclasses override this to enable more buttons, or to disable all of them.
		return navButtonId == R.id.nav_home;
	}

	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}

	public String getBookmarkId()
	{
		// Null when the hosting intent has no BOOKMARKID extra.
		return getIntent().getStringExtra("BOOKMARKID");
	}

	public BaseActivity getActivity()
	{
		return mActivity;
	}

	public Context getContext()
	{
		return mActivity;
	}

	public Intent getIntent()
	{
		return mActivity.getIntent();
	}

	public Resources getResources()
	{
		return mActivity.getResources();
	}

	public View findViewById(int id)
	{
		return mActivity.findViewById(id);
	}
}
