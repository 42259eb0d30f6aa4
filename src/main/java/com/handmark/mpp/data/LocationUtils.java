package com.handmark.mpp.data;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * The device's position, from the last fix the location manager has or from a new one.
 */
public class LocationUtils
{
	private static GeoLocation mLastLocation = null;

	private static LocationManager getManager(Context context)
	{
		return (LocationManager)Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * True when the app may read the position and a provider is on.
	 */
	public static boolean canRequestLocation(Context context)
	{
		Context app = Configuration.getApplicationContext();
		if (app.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return false;
		LocationManager manager = getManager(context);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static void promptToEnableGeoLocation(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isGeoLocationAvailable()
	{
		return getLastKnown() != null;
	}

	private static GeoLocation getLastKnown()
	{
		if (mLastLocation == null && canRequestLocation(null))
		{
			LocationManager manager = getManager(null);
			for (String provider : manager.getProviders(true))
			{
				Location location = manager.getLastKnownLocation(provider);
				if (location != null)
				{
					mLastLocation = new GeoLocation(location);
					break;
				}
			}
		}
		return mLastLocation;
	}

	/**
	 * The last fix; without one, asks for a fix and returns null.
	 */
	public static GeoLocation getGeoLocation(Context context)
	{
		GeoLocation location = getLastKnown();
		if (location == null)
			requestGeoLocation(context, null);
		return location;
	}

	/**
	 * Tells the listener of the known fix at once, else of the next fix. The fix is awaited on the
	 * main thread, so the caller's thread needs no Looper.
	 */
	public static void requestGeoLocation(Context context, final GeoLocationListener listener)
	{
		GeoLocation location = getLastKnown();
		if (location != null)
		{
			if (listener != null)
				listener.onLocationChanged(location);
			return;
		}
		if (!canRequestLocation(context))
			return;
		final LocationManager manager = getManager(context);
		String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		manager.requestLocationUpdates(provider, 0, 0, new LocationListener()
		{
			public void onLocationChanged(Location fix)
			{
				manager.removeUpdates(this);
				mLastLocation = new GeoLocation(fix);
				if (listener != null)
					listener.onLocationChanged(mLastLocation);
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onProviderDisabled(String provider)
			{
			}
		}, Looper.getMainLooper());
	}
}
