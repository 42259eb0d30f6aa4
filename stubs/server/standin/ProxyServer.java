package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in express proxy. A supercall batch names call i's command in c{i} and its parameters in
 * keys ending "_{i}_{name}"; the reply holds one "<COMMAND>body</COMMAND>" section per call. A
 * single call (cmd, as w_radar) answers with its bytes alone.
 */
public class ProxyServer implements StandInServer.Part
{
	/**
	 * The body of one call's section, or of a single call's reply.
	 */
	public interface Command
	{
		byte[] answer(Call call) throws IOException;
	}

	/**
	 * One call of a request: its command and its parameters.
	 */
	public static class Call
	{
		public final String command;
		public final String auid;
		private final Map<String, String> mParams;
		private final int mIndex;

		Call(String command, Map<String, String> params, int index)
		{
			this.command = command;
			this.auid = params.containsKey("auid") ? params.get("auid") : "";
			mParams = params;
			mIndex = index;
		}

		/**
		 * The parameter "name" of this call: p1, p2 or a named one; "" when absent.
		 */
		public String param(String name)
		{
			String suffix = mIndex < 0 ? name : "_" + mIndex + "_" + name;
			for (String key : mParams.keySet())
				if (key.endsWith(suffix))
					return mParams.get(key);
			return "";
		}
	}

	private final Map<String, Command> mCommands = new HashMap<String, Command>();
	private int mNextAccount = 1;

	public ProxyServer()
	{
		register("ACC_create", new Command()
		{
			public byte[] answer(Call call) throws IOException
			{
				return createAccount(call);
			}
		});
		SportsProxy.register(this);
		StocksProxy.register(this);
		HoroscopeProxy.register(this);
		MoviesProxy.register(this);
		WeatherProxy.register(this);
	}

	public void register(String command, Command handler)
	{
		mCommands.put(command, handler);
	}

	public synchronized StandInServer.Reply answer(String path, Map<String, String> params) throws IOException
	{
		String cmd = params.containsKey("cmd") ? params.get("cmd") : "";
		if (!cmd.equals("account") && !cmd.equals("supercall"))
		{
			Command single = mCommands.get(cmd);
			if (single == null)
				return StandInServer.Reply.notFound();
			byte[] body = single.answer(new Call(cmd, params, -1));
			return body == null ? StandInServer.Reply.notFound() : new StandInServer.Reply(200, "application/octet-stream", body);
		}
		StringBuilder reply = new StringBuilder();
		for (int i = 0; params.containsKey("c" + i); i++)
		{
			String command = params.get("c" + i);
			Command handler = mCommands.get(command);
			byte[] body = handler != null ? handler.answer(new Call(command, params, i)) : null;
			reply.append("<").append(command).append(">");
			reply.append(body != null ? new String(body, StandardCharsets.ISO_8859_1) : "error~unknown command~");
			reply.append("</").append(command).append(">~");
		}
		return StandInServer.Reply.text(reply.toString());
	}

	/**
	 * A new AUID, and the preferences of every channel from stubs/data/prefs.properties.
	 */
	private byte[] createAccount(Call call) throws IOException
	{
		java.util.Properties prefs = new java.util.Properties();
		prefs.load(new java.io.StringReader(StandInServer.readData("prefs.properties")));
		StringBuilder sb = new StringBuilder("success!@~auid:=A" + (mNextAccount++) + "!@~prefcnt:=" + prefs.size() + "!@~");
		for (String channel : prefs.stringPropertyNames())
		{
			sb.append("pref:=").append(channel).append("!@~");
			for (String value : prefs.getProperty(channel).split(","))
				sb.append(value).append("!@~");
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
