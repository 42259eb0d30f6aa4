package com.handmark.express.data.weather;

/**
 * Told of the forecast received for a location: its id, with '+' separators, and the raw content.
 */
public interface LocationUpdatedListener {
	void onLocationUpdated(String locationId, String content);
}
