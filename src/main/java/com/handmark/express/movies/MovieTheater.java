package com.handmark.express.movies;

import android.text.TextUtils;

import com.handmark.express.common.ProxyServerBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * A theater and the shows it has for the next days. Fields default to empty strings; a non-empty
 * Disabled, Listening or Seating means the theater has that amenity, DistanceFromLocation is in
 * miles ("2.5") and the prices carry no "$".
 */
public class MovieTheater
{
	String ID = "";
	String Name = "";
	String Address = "";
	String City = "";
	String State = "";
	String Country = "";
	String Phone = "";
	String DistanceFromLocation = "";
	String Ticketing = "";
	String Adult = "";
	String Senior = "";
	String Child = "";
	String NumScreens = "";
	String Disabled = "";
	String Listening = "";
	String Seating = "";
	ArrayList<MovieShowdate> ShowDates = new ArrayList<MovieShowdate>();

	public MovieTheater()
	{
	}

	/**
	 * Reads one theater of the proxy's reply, its fields in the order they are declared here.
	 */
	MovieTheater(ProxyServerBase ps) throws EOFException
	{
		ID = ps.NextToken();
		Name = ps.NextToken();
		Address = ps.NextToken();
		City = ps.NextToken();
		State = ps.NextToken();
		Country = ps.NextToken();
		Phone = ps.NextToken();
		DistanceFromLocation = ps.NextToken();
		Ticketing = ps.NextToken();
		Adult = ps.NextToken();
		Senior = ps.NextToken();
		Child = ps.NextToken();
		NumScreens = ps.NextToken();
		Disabled = ps.NextToken();
		Listening = ps.NextToken();
		Seating = ps.NextToken();
	}

	public boolean isPlaying(String movieId)
	{
		for (MovieShowdate date : ShowDates)
			if (date.ID.equals(movieId))
				return true;
		return false;
	}

	public ArrayList<MovieShowdate> getShowdates(String movieId, Date day)
	{
		ArrayList<MovieShowdate> dates = new ArrayList<MovieShowdate>();
		for (MovieShowdate date : ShowDates)
			if (date.ID.equals(movieId) && date.isOn(day))
				dates.add(date);
		return dates;
	}

	/**
	 * The movie's times on that day, comma separated; "" when it has none.
	 */
	public String getShowdatesString(String movieId, Date day)
	{
		StringBuilder sb = new StringBuilder();
		for (MovieShowdate date : getShowdates(movieId, day))
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(date.Time);
		}
		return sb.toString();
	}

	/**
	 * The ids of the movies it shows, each once, comma separated.
	 */
	public String getMoviesIdArray()
	{
		ArrayList<String> ids = new ArrayList<String>();
		for (MovieShowdate date : ShowDates)
			if (!ids.contains(date.ID))
				ids.add(date.ID);
		return TextUtils.join(",", ids);
	}

	public String getPhone()
	{
		return Phone;
	}

	public boolean hasDisabledAccess()
	{
		return Disabled.length() > 0;
	}

	public boolean hasListeningDevices()
	{
		return Listening.length() > 0;
	}

	public boolean hasStadiumSeating()
	{
		return Seating.length() > 0;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		String[] fields = {ID, Name, Address, City, State, Country, Phone, DistanceFromLocation, Ticketing,
			Adult, Senior, Child, NumScreens, Disabled, Listening, Seating};
		for (String field : fields)
			writer.writeUTF(field);
		writer.writeInt(ShowDates.size());
		for (MovieShowdate date : ShowDates)
			date.Serialize(writer);
		return true;
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		ID = reader.readUTF();
		Name = reader.readUTF();
		Address = reader.readUTF();
		City = reader.readUTF();
		State = reader.readUTF();
		Country = reader.readUTF();
		Phone = reader.readUTF();
		DistanceFromLocation = reader.readUTF();
		Ticketing = reader.readUTF();
		Adult = reader.readUTF();
		Senior = reader.readUTF();
		Child = reader.readUTF();
		NumScreens = reader.readUTF();
		Disabled = reader.readUTF();
		Listening = reader.readUTF();
		Seating = reader.readUTF();
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			MovieShowdate date = new MovieShowdate();
			date.Deserialize(reader, version);
			ShowDates.add(date);
		}
		return true;
	}
}
