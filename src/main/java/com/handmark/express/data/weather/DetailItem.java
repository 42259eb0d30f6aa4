package com.handmark.express.data.weather;

/**
 * One segment of the 48-hour forecast. DaySegment holds the segment code, "0" (morning) to "3".
 */
public class DetailItem {
	public String DaySegment = "";
	public String DayOfWeek = "";
	public String Description = "";
	public String HighTemp = "";
	public String Humidity = "";
	public String Comfort = "";
	public String WindSpeed = "";
	public String WindDirection = "";
	public String DewPoint = "";
	public String Visibility = "";
	public String Rainfall = "";
	public String Snowfall = "";
	public String Precip_Probability = "";
	public int Image = 0;
}
