/*
 * Each command reparses movies.xml on every call and returns a tilde-delimited string in
 * ISO-8859-1; the text answers start with start~ or error~ and carry section counts such as
 * theaters-N. theaters keeps the theaters that have all the query words or lie within NEAR_MILES,
 * and sorts them by name or by distance. nowPlaying and search add each theater's shows and then
 * append the movies involved. Posters are solid placeholder PNGs coloured from a hash of the id.
 */
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the proxy's movie calls, from stubs/data/movies.xml: theaters near a point by
 * distance or by the words of a search, their shows today and the next two days, the weekend
 * chart, movie searches, details, and posters as placeholder images.
 */
public class MoviesProxy
{
	/**
	 * How far "near" reaches, in miles.
	 */
	static final double NEAR_MILES = 15;

	public static void register(ProxyServer proxy)
	{
		proxy.register("MOV_boxoffice", call -> reply(boxOffice(load())));
		proxy.register("MOV_theaters", call -> reply(theaters(load(), call.param("p1"), call.param("p2"))));
		proxy.register("MOV_nowplaying", call -> reply(nowPlaying(load(), call.param("p1"))));
		proxy.register("MOV_search", call -> reply(search(load(), call.param("p1"), call.param("p2"))));
		proxy.register("MOV_details", call -> reply(details(load(), call.param("p1"))));
		proxy.register("mov_poster", call -> ImageHost.png(60, 90, 0xFF000000 | (call.param("p1").hashCode() & 0x7F7F7F)));
	}

	private static Document load() throws IOException
	{
		return ContentServer.parse(StandInServer.readData("movies.xml"));
	}

	private static byte[] reply(String body)
	{
		return body.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static List<Element> all(Document data, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = data.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element)nodes.item(i));
		return list;
	}

	private static Element byId(Document data, String tag, String id)
	{
		for (Element e : all(data, tag))
			if (e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	private static String fields(Element e, String... names)
	{
		StringBuilder sb = new StringBuilder();
		for (String name : names)
			sb.append(e.getAttribute(name)).append("~");
		return sb.toString();
	}

	/**
	 * Miles from "lat,long" to the theater, or -1 without a point.
	 */
	private static double miles(String latLong, Element theater)
	{
		String[] p = latLong.split(",");
		if (p.length != 2)
			return -1;
		double lat1 = Math.toRadians(Double.parseDouble(p[0])), lon1 = Math.toRadians(Double.parseDouble(p[1]));
		double lat2 = Math.toRadians(Double.parseDouble(theater.getAttribute("lat"))), lon2 = Math.toRadians(Double.parseDouble(theater.getAttribute("lon")));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lon2 - lon1) / 2), 2);
		// Haversine distance with an Earth radius of 3958.8 miles; two points one degree of
		// latitude apart give about 0.01745 × 3958.8 ≈ 69.1 miles.
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	/**
	 * A theater's 16 fields; the distance is "" without a point.
	 */
	private static String theater(Element t, String latLong)
	{
		double miles = miles(latLong, t);
		return fields(t, "id", "name", "address", "city", "state", "country", "phone") + (miles < 0 ? "" : String.format(Locale.US, "%.1f", miles)) + "~"
			+ fields(t, "ticketing", "adult", "senior", "child", "screens", "disabled", "listening", "seating");
	}

	/**
	 * "shows-K" and the theater's shows of the movies asked (all when null), one per day.
	 */
	private static String shows(Document data, Element theater, List<String> movies)
	{
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (Element show : all(data, "show"))
		{
			if (!show.getAttribute("theater").equals(theater.getAttribute("id")) || (movies != null && !movies.contains(show.getAttribute("movie"))))
				continue;
			for (String day : show.getAttribute("days").split(","))
			{
				// A show with days "0,2" yields two entries, today and two days from now, each
				// with the same times, and adds 2 to the count.
				sb.append(show.getAttribute("movie")).append("~").append(LocalDate.now().plusDays(Integer.parseInt(day))).append("~").append(show.getAttribute("times")).append("~");
				count++;
			}
		}
		return "shows-" + count + "~" + sb;
	}

	/**
	 * "movies-M" and the movies as lists show them.
	 */
	private static String movies(List<Element> movies)
	{
		StringBuilder sb = new StringBuilder("movies-" + movies.size() + "~");
		for (Element m : movies)
			sb.append(fields(m, "id", "name", "runtime", "rating", "stars", "release", "distributor", "photo"));
		return sb.toString();
	}

	private static boolean isShowing(Document data, Element theater, String movieId)
	{
		for (Element show : all(data, "show"))
			if (show.getAttribute("theater").equals(theater.getAttribute("id")) && show.getAttribute("movie").equals(movieId))
				return true;
		return false;
	}

	private static boolean hasWords(String text, String query)
	{
		for (String word : query.toLowerCase().split("\\s+"))
			if (!text.toLowerCase().contains(word))
				return false;
		return true;
	}

	static String boxOffice(Document data)
	{
		List<Element> chart = all(data, "chart");
		StringBuilder sb = new StringBuilder("start~movies-" + chart.size() + "~");
		for (Element c : chart)
			sb.append(c.getAttribute("rank")).append("~").append(c.getAttribute("movie")).append("~")
				.append(byId(data, "movie", c.getAttribute("movie")).getAttribute("name")).append("~").append(fields(c, "weekend", "cumulative", "weeks"));
		return sb.toString();
	}

	/**
	 * With words, the theaters whose name, city or ZIP has them all, by name; else those near the
	 * point, the nearest first.
	 */
	static String theaters(Document data, final String latLong, String query)
	{
		boolean byWords = query.trim().length() > 0;
		if (!byWords && latLong.length() == 0)
			return "error~no location~";
		List<Element> found = new ArrayList<Element>();
		for (Element t : all(data, "theater"))
			if (byWords ? hasWords(t.getAttribute("name") + " " + t.getAttribute("city") + " " + t.getAttribute("zip"), query.trim()) : miles(latLong, t) <= NEAR_MILES)
				found.add(t);
		found.sort(byWords ? Comparator.comparing((Element t) -> t.getAttribute("name")) : Comparator.comparingDouble((Element t) -> miles(latLong, t)));
		StringBuilder sb = new StringBuilder("start~theaters-" + found.size() + "~");
		for (Element t : found)
			sb.append(theater(t, latLong));
		return sb.toString();
	}

	/**
	 * The shows of the theaters named, and every movie they show.
	 */
	static String nowPlaying(Document data, String ids)
	{
		List<String> wanted = Arrays.asList(ids.split(","));
		List<Element> theaters = new ArrayList<Element>();
		for (Element t : all(data, "theater"))
			if (wanted.contains(t.getAttribute("id")))
				theaters.add(t);
		List<Element> movies = new ArrayList<Element>();
		StringBuilder sb = new StringBuilder("start~theaters-" + theaters.size() + "~");
		for (Element t : theaters)
			sb.append(t.getAttribute("id")).append("~").append(shows(data, t, null));
		for (Element m : all(data, "movie"))
			for (Element t : theaters)
				if (isShowing(data, t, m.getAttribute("id")) && !movies.contains(m))
					movies.add(m);
		return sb.append(movies(movies)).toString();
	}

	/**
	 * The movies whose title has the words, and the theaters near the point (any, without one)
	 * that show them, with those shows.
	 */
	static String search(Document data, String query, String latLong)
	{
		List<Element> movies = new ArrayList<Element>();
		List<String> ids = new ArrayList<String>();
		for (Element m : all(data, "movie"))
			if (hasWords(m.getAttribute("name"), query.trim()))
			{
				movies.add(m);
				ids.add(m.getAttribute("id"));
			}
		List<Element> theaters = new ArrayList<Element>();
		for (Element t : all(data, "theater"))
			for (String id : ids)
				if (isShowing(data, t, id) && (latLong.length() == 0 || miles(latLong, t) <= NEAR_MILES) && !theaters.contains(t))
					theaters.add(t);
		StringBuilder sb = new StringBuilder("start~theaters-" + theaters.size() + "~");
		for (Element t : theaters)
			sb.append(theater(t, latLong)).append(shows(data, t, ids));
		return sb.append(movies(movies)).toString();
	}

	static String details(Document data, String id)
	{
		Element m = byId(data, "movie", id);
		if (m == null)
			return "error~unknown movie~";
		String[] actors = m.getAttribute("actors").split(";");
		return "start~" + fields(m, "genre1", "genre2", "advisory", "url", "director", "writer", "producer", "distributor", "release", "review",
			"fullreview", "dvdrelease", "videorelease") + "actors-" + actors.length + "~" + String.join("~", actors) + "~";
	}
}
