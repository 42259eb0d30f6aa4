/*
 * Builds a reply delimited by D: a header, the celebrity for the day of the month with an age,
 * birthday and lucky lines chosen by day of year, then twelve signs with rotating readings.
 */
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Properties;

/**
 * The stand-in proxy's ASTR_astrology: the day asked for (p1, yyyy-MM-dd) from
 * stubs/data/astrology.properties, its celebrities' ages counted to that day.
 */
public class HoroscopeProxy
{
	private static final String D = "!@~";

	public static void register(ProxyServer proxy)
	{
		proxy.register("ASTR_astrology", new ProxyServer.Command()
		{
			public byte[] answer(ProxyServer.Call call) throws IOException
			{
				return day(LocalDate.parse(call.param("p1")));
			}
		});
	}

	static byte[] day(LocalDate date) throws IOException
	{
		Properties data = new Properties();
		data.load(new StringReader(StandInServer.readData("astrology.properties")));
		int day = date.getDayOfYear();
		StringBuilder sb = new StringBuilder("start" + D + "Astrology" + D + date + D + System.currentTimeMillis() + D);
		String[] celeb = data.getProperty("celeb." + date.getDayOfMonth()).split("\\|");
		sb.append(1).append(D).append(celeb[0]).append(D).append(date.getYear() - Integer.parseInt(celeb[1])).append(D);
		sb.append("Birthday").append(D).append(pick(data, "birthday.", day)).append(D).append(pick(data, "lucky.", day)).append(D);
		for (int i = 1; i <= 12; i++)
		{
			String[] sign = data.getProperty("sign." + i).split("\\|");
			String[] reading = pick(data, "reading.", day + i).split("\\|");
			sb.append(i).append(D).append(sign[0]).append(D).append(reading[0]).append(D).append(sign[1]).append(D).append(reading[1]).append(D);
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Entry n of the list "prefix0", "prefix1", ..., taken round.
	 */
	private static String pick(Properties data, String prefix, int n)
	{
		int count = 0;
		while (data.containsKey(prefix + count))
			count++;
		return data.getProperty(prefix + (n % count));
	}
}
