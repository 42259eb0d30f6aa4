/*
 * A login form: the login button takes the trimmed user name, stores it and the untrimmed password
 * in AppSettings, and closes with RESULT_OK.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AppSettings;

/**
 * Asks for the user's name and password, which the new-user call sends. Back cancels.
 */
public class AuthActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String user = ((EditText)findViewById(R.id.auth_user)).getText().toString().trim();
				// A blank or empty name leaves the screen open with nothing saved.
				if (user.length() == 0)
					return;
				AppSettings.getInstance().setAuthUser(user);
				AppSettings.getInstance().setPassword(((EditText)findViewById(R.id.auth_password)).getText().toString());
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
