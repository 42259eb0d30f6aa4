package com.handmark.express.movies;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One movie of the weekend box office chart. The grosses are whole dollars; GrossRank is the
 * place by cumulative gross, numbered by the list that shows it.
 */
public class BoxOfficeItem
{
	int Rank = 0;
	int GrossRank = 0;
	String MovieID = "";
	String Name = "";
	String WeekendGross = "";
	String Cumulative = "";
	String Weeks = "";

	public BoxOfficeItem()
	{
	}

	/**
	 * Reads one chart entry of the proxy's reply: rank, movie id, title, weekend gross,
	 * cumulative gross, weeks in release.
	 */
	BoxOfficeItem(ProxyServerBase ps) throws EOFException
	{
		Rank = Utils.ParseInteger(ps.NextToken());
		MovieID = ps.NextToken();
		Name = ps.NextToken();
		WeekendGross = ps.NextToken();
		Cumulative = ps.NextToken();
		Weeks = ps.NextToken();
	}

	public double getCumulativeValue()
	{
		return Utils.ParseFloat(Cumulative);
	}

	/**
	 * "$41.5M".
	 */
	public String getWeekendGross()
	{
		return millions(Utils.ParseFloat(WeekendGross));
	}

	public String getCumulative()
	{
		return millions(getCumulativeValue());
	}

	private static String millions(double dollars)
	{
		return String.format("$%.1fM", dollars / 1000000);
	}

	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		writer.writeInt(Rank);
		writer.writeUTF(MovieID);
		writer.writeUTF(Name);
		writer.writeUTF(WeekendGross);
		writer.writeUTF(Cumulative);
		writer.writeUTF(Weeks);
		return true;
	}

	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		Rank = reader.readInt();
		MovieID = reader.readUTF();
		Name = reader.readUTF();
		WeekendGross = reader.readUTF();
		Cumulative = reader.readUTF();
		Weeks = reader.readUTF();
		return true;
	}
}
