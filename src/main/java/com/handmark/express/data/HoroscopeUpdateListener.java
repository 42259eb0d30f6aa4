/*
 * Receives one day of horoscopes after it has been updated.
 */
package com.handmark.express.data;

public interface HoroscopeUpdateListener
{
	void onHoroscopeUpdated(DailyHoroscope horoscope);
}
