/*
 * Callback that receives a GeoLocation when a position fix arrives.
 */
package com.handmark.mpp.data;

public interface GeoLocationListener
{
	void onLocationChanged(GeoLocation location);
}
