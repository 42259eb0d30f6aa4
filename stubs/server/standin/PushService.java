package standin;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;

/**
 * Stand-in for Google's push service: it delivers a message to the device that holds the
 * registration id, as the RECEIVE broadcast the C2DM library's receiver takes.
 */
public class PushService
{
	public static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";

	/**
	 * False, and nothing sent, when the device does not hold that registration id.
	 */
	public static boolean send(Context device, String registrationId, String message)
	{
		if (registrationId.length() == 0 || !registrationId.equals(C2DMessaging.getRegistrationId(device)))
			return false;
		Intent intent = new Intent(C2DMessaging.RECEIVE);
		intent.setPackage(device.getPackageName());
		intent.addCategory(device.getPackageName());
		intent.putExtra("message", message);
		device.sendBroadcast(intent);
		return true;
	}
}
