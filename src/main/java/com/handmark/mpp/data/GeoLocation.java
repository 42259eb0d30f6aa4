/*
 * Copies a Location's latitude and longitude once, as String.valueOf text, so later changes to the
 * Location don't show. toString joins them, for example "40.5,-74.25".
 */
package com.handmark.mpp.data;

import android.location.Location;

/**
 * A position fix, as decimal degree strings.
 */
public class GeoLocation
{
	private String mLatitude;
	private String mLongitude;

	public GeoLocation(Location location)
	{
		mLatitude = String.valueOf(location.getLatitude());
		mLongitude = String.valueOf(location.getLongitude());
	}

	public String getLatitude()
	{
		return mLatitude;
	}

	public String getLongitude()
	{
		return mLongitude;
	}

	/**
	 * "lat,long".
	 */
	@Override
	public String toString()
	{
		return mLatitude + "," + mLongitude;
	}
}
