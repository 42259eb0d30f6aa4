package com.handmark.express.data;

import java.util.ArrayList;

/**
 * One day of an ASTR_astrology reply: the birthday part (celebrities born that day, the message
 * and lucky numbers for those whose birthday it is) and the twelve signs.
 */
public class DailyHoroscope
{
	public static class Celeb
	{
		public String Name;
		public String Age;
	}

	public String Timestamp = "";
	public String FormattedDate = "";
	public String BirthdayMessage = "";
	public String LuckyNumbers = "";
	public ArrayList<Celeb> Celebs = new ArrayList<Celeb>();
	public ArrayList<HoroscopeItem> Months = new ArrayList<HoroscopeItem>();

	public void addCeleb(String name, String age)
	{
		Celeb celeb = new Celeb();
		celeb.Name = name;
		celeb.Age = age;
		Celebs.add(celeb);
	}

	public void addMonth(HoroscopeItem item)
	{
		Months.add(item);
	}
}
