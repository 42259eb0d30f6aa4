/*
 * Terms screen with two buttons that set the activity result the caller acts on.
 */
package com.handmark.mpp.controller.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;

/**
 * The terms screen: accepting is stored; declining cancels, which closes the app.
 */
public class TermsConditions extends BaseActivityController
{
	@Override
	public void onCreate(final BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The acceptance is stored before the result is set, so it persists even if the
				// caller ignores the result.
				AppSettings.getInstance().setTermsConditionsAccepted();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
		findViewById(R.id.decline).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Nothing is stored on decline, so getTermsConditionsAccepted stays false and the
				// screen can be shown again.
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});
	}

	@Override
	public boolean onIsNavButtonEnabled(int navButtonId, View contentView)
	{
		// Nav buttons are disabled, leaving only accept or decline.
		return false;
	}
}
