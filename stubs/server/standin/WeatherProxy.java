package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in weather calls of the express proxy, answered from stubs/data/weather.txt: WEA_w_wf
 * sends the forecast of the location asked in p1, in the section order the app's ForecastParser
 * reads, or an error for a location it does not know; w_radar sends a placeholder radar image of
 * the size asked in ims ("WxH").
 */
public class WeatherProxy
{
	public static void register(ProxyServer proxy)
	{
		proxy.register("WEA_w_wf", call -> forecast(call.param("p1")));
		proxy.register("w_radar", call -> radar(call.param("p1"), call.param("ims")));
	}

	/**
	 * The records of one location's block, by key, in file order; "place" is city|state|zip|country.
	 */
	private static Map<String, List<String[]>> find(String location) throws IOException
	{
		Map<String, List<String[]>> place = null;
		Map<String, List<String[]>> found = null;
		for (String line : StandInServer.readData("weather.txt").split("\n"))
		{
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0)
				continue;
			String key = line.substring(0, eq);
			String[] fields = line.substring(eq + 1).trim().split("\\|", -1);
			if (key.equals("place"))
			{
				place = new LinkedHashMap<String, List<String[]>>();
				String country = "," + fields[3];
				for (String name : new String[] {fields[0] + "," + fields[1] + country, fields[0] + country, fields[2] + country})
					if (name.equalsIgnoreCase(location))
						found = place;
			}
			if (place != null)
				place.computeIfAbsent(key, k -> new ArrayList<String[]>()).add(fields);
		}
		return found;
	}

	private static byte[] forecast(String location) throws IOException
	{
		Map<String, List<String[]>> place = find(location);
		if (place == null)
			return ("error~Unknown location " + location + "~").getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder("start~");
		append(sb, "", place.get("place"));
		String[] updated = place.get("updated").get(0);
		String header = location + "~" + updated[0] + "~" + updated[1] + "~";
		if (place.containsKey("current"))
		{
			sb.append("w_cf~").append(header).append(place.get("current").size()).append("~");
			append(sb, "c~", place.get("current"));
			append(sb, "d~", place.get("day"));
		}
		else
			sb.append("no-w_cf~");
		section(sb, "w_df", header, "s~", place.get("segment"));
		sb.append("w_ww~");
		for (String kind : new String[] {"watch", "warning"})
		{
			List<String[]> alerts = place.getOrDefault(kind, new ArrayList<String[]>());
			sb.append(kind).append("~").append(alerts.size()).append("~");
			append(sb, "a~", alerts);
		}
		section(sb, "w_dm", header, "m~", place.get("marine"));
		sb.append("w_ria~").append(place.containsKey("radar") ? "image-available" : "image-unavailable").append("~");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A section's marker and header then its records, or its "no-" marker when there are none.
	 */
	private static void section(StringBuilder sb, String marker, String header, String lead, List<String[]> records)
	{
		if (records == null)
		{
			sb.append("no-").append(marker).append("~");
			return;
		}
		sb.append(marker).append("~").append(header);
		append(sb, lead, records);
	}

	private static void append(StringBuilder sb, String lead, List<String[]> records)
	{
		if (records == null)
			return;
		for (String[] fields : records)
		{
			sb.append(lead);
			for (String field : fields)
				sb.append(field).append("~");
		}
	}

	private static byte[] radar(String location, String size) throws IOException
	{
		Map<String, List<String[]>> place = find(location);
		String[] wh = size.split("x");
		if (place == null || !place.containsKey("radar") || wh.length != 2)
			return null;
		return ImageHost.png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), 0xFF2E8B57);
	}
}
