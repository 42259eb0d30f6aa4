package com.handmark.express.data.weather;

/**
 * Current conditions at a location, one record of the forecast's w_cf section.
 */
public class CurrentItem {
	public String Name = "";
	public String Description = "";
	public String Temperature = "";
	public String Humidity = "";
	public String ComfortLevel = "";
	public String WindSpeed = "";
	public String WindDirection = "";
	public String BarometricPressure = "";
	public String BarometricTendency = "";
	public String DewPoint = "";
	public String Visibility = "";
	public int Image = 0;
}
