package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the local-listing ad server: a request gets the listing of stubs/data
 * xad_listings.xml whose keywords share a word with the request's, else the first; the
 * notifications are counted by "listing:events".
 */
public class XadServer implements StandInServer.Part
{
	public final Map<String, Integer> notifications = new HashMap<String, Integer>();

	public synchronized StandInServer.Reply answer(String path, Map<String, String> params) throws IOException
	{
		if (!"pex".equals(params.get("partner")))
			return new StandInServer.Reply(403, "text/plain", new byte[0]);
		if (path.equals("notify"))
		{
			String key = params.get("listing") + ":" + params.get("events");
			notifications.put(key, notifications.containsKey(key) ? notifications.get(key) + 1 : 1);
			return StandInServer.Reply.xml("<ok/>");
		}
		NodeList listings = ContentServer.parse(StandInServer.readData("xad_listings.xml")).getElementsByTagName("listing");
		Element chosen = (Element)listings.item(0);
		String words = " " + (params.containsKey("i") ? params.get("i") : "").toLowerCase() + " ";
		for (int i = listings.getLength() - 1; i >= 0; i--)
			for (String keyword : ((Element)listings.item(i)).getAttribute("keywords").split(" "))
				if (words.contains(" " + keyword + " "))
					chosen = (Element)listings.item(i);
		return StandInServer.Reply.xml("<listings>" + ContentServer.serialize(chosen) + "</listings>");
	}
}
