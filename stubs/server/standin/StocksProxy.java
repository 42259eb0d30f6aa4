package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in proxy's MON_s_bl: the quotes of the asked symbols from stubs/data/quotes.txt, each
 * stamped with the time it is served; a symbol not in the data comes back with the company "N/A".
 */
public class StocksProxy
{
	public static void register(ProxyServer proxy)
	{
		proxy.register("MON_s_bl", new ProxyServer.Command()
		{
			public byte[] answer(ProxyServer.Call call) throws IOException
			{
				return quotes(call.param("p1").split(","));
			}
		});
	}

	static byte[] quotes(String[] symbols) throws IOException
	{
		Map<String, String> data = new HashMap<String, String>();
		for (String line : StandInServer.readData("quotes.txt").split("\n"))
			if (line.length() > 0 && !line.startsWith("#"))
				data.put(line.substring(0, line.indexOf('~')), line);
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("start~symbols-" + symbols.length + "~");
		for (String symbol : symbols)
		{
			String quote = data.get(symbol);
			sb.append(quote != null ? quote + "~" + now : symbol + "~N/A~~~~~~~~~~0").append("~");
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
