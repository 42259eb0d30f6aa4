package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the servers the app talks to, on this machine: the content server (/mpp/), the
 * express proxy (/proxy/), the ad server (/xad/), the video search (/video/) and an image host
 * (/images/). Each answers from the data files in stubs/data.
 */
public class StandInServer
{
	public static final int PORT = 8391;
	private static StandInServer mRunning = null;

	private final HttpServer mServer;
	public final ContentServer content;
	public final ProxyServer proxy;
	public final XadServer ads;
	private final Map<String, CountDownLatch> mHeld = new ConcurrentHashMap<String, CountDownLatch>();

	/**
	 * Starts the servers once per process; later calls return the running ones.
	 */
	public static synchronized StandInServer start() throws IOException
	{
		if (mRunning == null)
			mRunning = new StandInServer(PORT);
		return mRunning;
	}

	private StandInServer(int port) throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		content = new ContentServer();
		proxy = new ProxyServer();
		context("/mpp/", content);
		context("/proxy/", proxy);
		ads = new XadServer();
		context("/xad/", ads);
		context("/images/", new ImageHost());
		context("/media/", new ImageHost.Media());
		context("/video/", new VideoSearch());
		mServer.setExecutor(Executors.newFixedThreadPool(4));
		mServer.start();
	}

	/**
	 * Stops the servers, as a lost network would; start() brings up new ones.
	 */
	public static synchronized void stop()
	{
		if (mRunning != null)
			mRunning.mServer.stop(0);
		mRunning = null;
	}

	/**
	 * Holds the replies to requests whose path and query contain text until release(text), 20 s at
	 * most: a test checks what the app shows while such a request runs.
	 */
	public void hold(String text)
	{
		mHeld.put(text, new CountDownLatch(1));
	}

	public void release(String text)
	{
		CountDownLatch latch = mHeld.remove(text);
		if (latch != null)
			latch.countDown();
	}

	private void awaitRelease(String request) throws InterruptedException
	{
		for (Map.Entry<String, CountDownLatch> held : mHeld.entrySet())
			if (request.contains(held.getKey()))
				held.getValue().await(20, TimeUnit.SECONDS);
	}

	/**
	 * One part of the stand-in: it answers a request's path and parameters.
	 */
	public interface Part
	{
		Reply answer(String path, Map<String, String> params) throws IOException;
	}

	public static class Reply
	{
		final int code;
		final String type;
		final byte[] body;

		public Reply(int code, String type, byte[] body)
		{
			this.code = code;
			this.type = type;
			this.body = body;
		}

		public static Reply xml(String xml)
		{
			return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply text(String text)
		{
			return new Reply(200, "text/plain; charset=iso-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
		}

		public static Reply notFound()
		{
			return new Reply(404, "text/plain", new byte[0]);
		}
	}

	public void context(String prefix, final Part part)
	{
		mServer.createContext(prefix, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				Reply reply;
				try
				{
					awaitRelease(exchange.getRequestURI().toString());
					String path = exchange.getRequestURI().getPath().substring(prefix.length());
					reply = part.answer(path, parseQuery(exchange.getRequestURI().getRawQuery()));
				}
				catch (RuntimeException | InterruptedException e)
				{
					e.printStackTrace();
					reply = new Reply(500, "text/plain", new byte[0]);
				}
				exchange.getResponseHeaders().set("Content-Type", reply.type);
				exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(reply.body);
				os.close();
			}
		});
	}

	static Map<String, String> parseQuery(String query)
	{
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/**
	 * A data file of stubs/data, found from the project folder where the build runs.
	 */
	public static File dataFile(String name)
	{
		return new File("stubs/data", name);
	}

	public static String readData(String name) throws IOException
	{
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}
}
