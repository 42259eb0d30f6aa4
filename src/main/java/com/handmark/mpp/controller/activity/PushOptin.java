/*
 * One-time prompt: either button stores the answer, marks the prompt shown and closes the screen.
 */
package com.handmark.mpp.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;

/**
 * Asks once whether to receive push alerts.
 */
public class PushOptin extends BaseActivityController
{
	@Override
	public void onCreate(final BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		View.OnClickListener answer = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// One listener serves both buttons; only the yes button's id enables alerts.
				AppSettings.getInstance().setPushAlertsEnabled(v.getId() == R.id.push_yes);
				// Stored for both answers, so a "no" also counts as having been asked.
				AppSettings.getInstance().setPushOptinShown();
				activity.finish();
			}
		};
		findViewById(R.id.push_yes).setOnClickListener(answer);
		findViewById(R.id.push_no).setOnClickListener(answer);
	}

	@Override
	public boolean onIsNavButtonEnabled(int navButtonId, View contentView)
	{
		// No nav button is offered, so the screen is left only through an answer.
		return false;
	}
}
