package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The show times of one movie at one theater on one day. Day is "yyyy-MM-dd"; Time holds the
 * day's times, comma separated, as the theater lists them, e.g. "(11:00AM),1:30,4:15,7:00PM".
 */
public class MovieShowdate
{
	String ID = "";
	String Day = "";
	String Time = "";

	public MovieShowdate()
	{
	}

	/**
	 * Reads one show date of the proxy's reply: movie id, day, times.
	 */
	MovieShowdate(ProxyServerBase ps) throws EOFException
	{
		ID = ps.NextToken();
		Day = ps.NextToken();
		Time = ps.NextToken();
	}

	/**
	 * True when these shows are on the calendar day of the given time.
	 */
	public boolean isOn(Date day)
	{
		return null != day && Day.equals(new SimpleDateFormat("yyyy-MM-dd").format(day));
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeUTF(ID);
		writer.writeUTF(Day);
		writer.writeUTF(Time);
		return true;
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		ID = reader.readUTF();
		Day = reader.readUTF();
		Time = reader.readUTF();
		return true;
	}
}
