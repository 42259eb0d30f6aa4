package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the video search used for trailers: "search?q=words" answers, from
 * stubs/data/videos.txt, the watch URLs of the videos whose titles have at least half of the
 * query's words, one a line, the most matched first.
 */
public class VideoSearch implements StandInServer.Part
{
	public StandInServer.Reply answer(String path, Map<String, String> params) throws IOException
	{
		if (!path.equals("search") || !params.containsKey("q"))
			return StandInServer.Reply.notFound();
		String[] words = params.get("q").toLowerCase().trim().split("\\s+");
		List<String[]> found = new ArrayList<String[]>();
		for (String line : StandInServer.readData("videos.txt").split("\n"))
		{
			if (line.startsWith("#") || line.trim().length() == 0)
				continue;
			List<String> title = List.of(line.substring(line.indexOf(' ') + 1).toLowerCase().split("\\s+"));
			int matched = 0;
			for (String word : words)
				if (title.contains(word))
					matched++;
			if (matched * 2 >= words.length)
				found.add(new String[] {String.valueOf(matched), line.substring(0, line.indexOf(' '))});
		}
		found.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
		StringBuilder sb = new StringBuilder();
		for (String[] f : found)
			sb.append(f[1]).append("\n");
		return StandInServer.Reply.text(sb.toString());
	}
}
