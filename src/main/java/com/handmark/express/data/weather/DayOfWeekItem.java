package com.handmark.express.data.weather;

/**
 * One day of the 7-day forecast. DayOfWeek holds the day code, "0" (Sunday) to "6".
 */
public class DayOfWeekItem {
	public String Date = "";
	public String DayOfWeek = "";
	public String Description = "";
	public String HighTemp = "";
	public String LowTemp = "";
	public String Humidity = "";
	public String Comfort = "";
	public String WindSpeed = "";
	public String WindDirection = "";
	public String DewPoint = "";
	public String UV_Index = "";
	public String UV_Description = "";
	public String Rainfall = "";
	public String Snowfall = "";
	public String Precip_Probability = "";
	public int Image = 0;
}
