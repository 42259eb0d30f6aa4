/*
 * Holds one segment of the marine forecast as plain string fields, each starting empty. It has no
 * behavior, so whatever fills it sets the fields directly and readers take them as text.
 */
package com.handmark.express.data.weather;

/**
 * One segment of the marine forecast. WaveImage names the wave icon.
 */
public class MarineItem {
	public String DaySegment = "";
	public String DayOfWeek = "";
	public String WindDescription = "";
	public String SeaState = "";
	public String WaveDescription = "";
	public String SurfDescription = "";
	public String WindSpeed = "";
	public String WindDirection = "";
	public String WaveHeight = "";
	public String MeanWaveDirection = "";
	public String MeanWavePeriod = "";
	public String WindWaveDirection = "";
	public String WindWavePeriod = "";
	public String PeakWaveDirection = "";
	public String PeakWavePeriod = "";
	public String SeaSurfaceTemp = "";
	public String WaveImage = "";
	public String WindImage = "";
}
