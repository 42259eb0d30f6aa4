/*
 * Answers content paths for users held in memory: newuser creates or reuses one, and every other
 * path needs a known user name or gets 403. rss rebuilds the lineup on each call, dropping removed
 * or unrequested bookmarks, and stamps each remaining bookmark that has items with the hex hash of
 * its serialized XML as its token. video maps a story's video url to the local media path.
 */
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in content server. Users live in memory; each sees the lineup of stubs/data/lineup.xml
 * less the channels it removed. The formats are in stubs/README.md.
 */
public class ContentServer implements StandInServer.Part
{
	public static class User
	{
		public final Set<String> removed = new HashSet<String>();
		public String registrationId = "";
		public String auth = "";
		public String edition = "";
	}

	public final Map<String, User> users = new HashMap<String, User>();
	private int mNextUser = 1;

	public synchronized StandInServer.Reply answer(String path, Map<String, String> params) throws IOException
	{
		String name = params.containsKey("user") ? params.get("user") : "";
		if (path.equals("newuser"))
			return newUser(name, params);
		User user = users.get(name);
		if (user == null)
			return new StandInServer.Reply(403, "text/plain", new byte[0]);
		if (path.equals("rss"))
			return StandInServer.Reply.xml(folders(user, params.containsKey("folder") ? params.get("folder") : ""));
		if (path.equals("browse"))
			return StandInServer.Reply.xml(StandInServer.readData("catalog.xml"));
		if (path.equals("delete"))
		{
			user.removed.add(params.get("id"));
			return StandInServer.Reply.xml("<ok/>");
		}
		if (path.equals("video"))
			return video(params.get("url"));
		if (path.equals("push"))
		{
			user.registrationId = params.get("unregister").equals("1") ? "" : params.get("regid");
			return StandInServer.Reply.xml("<ok/>");
		}
		return StandInServer.Reply.notFound();
	}

	/**
	 * A known user is given back unless force asks for a new one.
	 */
	private StandInServer.Reply newUser(String name, Map<String, String> params)
	{
		if (!users.containsKey(name) || "1".equals(params.get("force")))
		{
			name = "U" + (mNextUser++);
			users.put(name, new User());
		}
		User user = users.get(name);
		user.auth = params.containsKey("auth") ? params.get("auth") : "";
		user.edition = params.containsKey("edition") ? params.get("edition") : "";
		return StandInServer.Reply.xml("<user id=\"" + name + "\"/>");
	}

	/**
	 * The stream of a story's video, on the media host.
	 */
	private StandInServer.Reply video(String url) throws IOException
	{
		NodeList items = parse(StandInServer.readData("lineup.xml")).getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element)items.item(i);
			if (item.getAttribute("video").equals(url))
				return StandInServer.Reply.xml("<video url=\"http://127.0.0.1:" + StandInServer.PORT + "/media/" + item.getAttribute("id") + ".mp4\"/>");
		}
		return StandInServer.Reply.notFound();
	}

	/**
	 * The user's lineup, or its one folder; each feed carries a token that changes with its items.
	 */
	String folders(User user, String folderId) throws IOException
	{
		Document doc = parse(StandInServer.readData("lineup.xml"));
		NodeList bookmarks = doc.getElementsByTagName("bookmark");
		for (int i = bookmarks.getLength() - 1; i >= 0; i--)
		{
			Element bookmark = (Element)bookmarks.item(i);
			String id = bookmark.getAttribute("id");
			if (user.removed.contains(id) || (folderId.length() > 0 && !folderId.equals(id)))
				bookmark.getParentNode().removeChild(bookmark);
			else if (bookmark.getElementsByTagName("item").getLength() > 0)
				bookmark.setAttribute("token", Integer.toHexString(serialize(bookmark).hashCode()));
		}
		return serialize(doc.getDocumentElement());
	}

	static Document parse(String xml) throws IOException
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	static String serialize(Element element)
	{
		try
		{
			StringWriter writer = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
