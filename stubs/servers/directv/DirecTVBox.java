// Stand-in for a DirecTV receiver: its HTTP interface (/info/getVersion, /remote/processKey,
// /tv/tune, /tv/getTuned) on a loopback port. It keeps every key and tune it receives.
package directv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DirecTVBox
{
	/** Keys received, in order. */
	public final List<String> keys = new CopyOnWriteArrayList<String>();
	/** Tunes received, in order, as "major" or "major-minor". */
	public final List<String> tunes = new CopyOnWriteArrayList<String>();
	private volatile int major = 2;
	private volatile int minor = 65535;
	private final HttpServer server;

	public DirecTVBox(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The channel the box is on, as "major" or "major-minor". */
	public String currentChannel()
	{
		return minor == 65535 ? String.valueOf(major) : major + "-" + minor;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		if (path.equals("/info/getVersion"))
		{
			body = "{\"version\":\"1.2\"," + status(200, "OK.") + "}";
		}
		else if (path.equals("/remote/processKey") && query.containsKey("key"))
		{
			keys.add(query.get("key"));
			body = "{\"key\":\"" + query.get("key") + "\",\"hold\":\"" + query.get("hold") + "\"," + status(200, "OK.") + "}";
		}
		else if (path.equals("/tv/tune") && isNumber(query.get("major")))
		{
			major = Integer.parseInt(query.get("major"));
			minor = isNumber(query.get("minor")) ? Integer.parseInt(query.get("minor")) : 65535;
			tunes.add(currentChannel());
			body = "{" + status(200, "OK.") + "}";
		}
		else if (path.equals("/tv/getTuned"))
		{
			body = "{\"major\":" + major + ",\"minor\":" + minor + "," + status(200, "OK.") + "}";
		}
		else
		{
			status = 403;
			body = "{" + status(403, "Forbidden.") + "}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String status(int code, String message)
	{
		return "\"status\":{\"code\":" + code + ",\"msg\":\"" + message + "\"}";
	}

	private static boolean isNumber(String value)
	{
		return value != null && value.matches("\\d+");
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> result = new TreeMap<String, String>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					result.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}
}
