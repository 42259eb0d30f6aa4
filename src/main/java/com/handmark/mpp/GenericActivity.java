/*
 * A generic screen whose layout id and controller class come from the LAYOUT_ID and
 * ACTIVITYCONTROLLER intent extras. The controller is created by reflection through its
 * no-argument constructor, is then given the activity and saved state, and is told when the
 * activity stops.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.Window;

import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.debug.Diagnostics;

/**
 * Shows the layout LAYOUT_ID and hands it to the controller named by ACTIVITYCONTROLLER.
 */
public class GenericActivity extends BaseActivity
{
	private static final String TAG = "mpp:GenericActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getIntent().getIntExtra("LAYOUT_ID", 0));
		String name = getIntent().getStringExtra("ACTIVITYCONTROLLER");
		try
		{
			// Any failure, such as a null or unknown class name or a class that is not a
			// BaseActivityController, is logged and the screen closes.
			mController = (BaseActivityController)Class.forName(name).newInstance();
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
			finish();
			return;
		}
		mController.onCreate(this, savedInstanceState);
		// Runs after the controller exists, because isNavButtonEnabled asks it.
		updateNavBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (mController != null)
			mController.onStop();
	}
}
