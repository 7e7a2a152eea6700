// Stand-in for the OAuth 1.0a sign-in services the phone app links (Twitter, Netflix), on a loopback
// port: request token, an authorize page that signs in the data file's account and redirects to
// the callback with a verifier, access token (with user_id and screen_name), and Twitter's
// statuses/update. Every request's HMAC-SHA1 signature is checked against the consumer and token
// secrets; the statuses posted are kept. Data: oauth.properties beside this file.
package oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthServer
{
	static final String DATA_FILE = "stubs/servers/oauth/oauth.properties";

	/** A token it issued: its secret, consumer, and for request tokens the callback and verifier. */
	private static class Token
	{
		String secret, consumer, callback, verifier;
		boolean access;
	}

	private final Properties data = new Properties();
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	private final List<String> statuses = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	private OAuthServer(int port) throws IOException
	{
		try (Reader in = new FileReader(DATA_FILE))
		{
			data.load(in);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Serves on this loopback port (0: a free one). */
	public static OAuthServer start(int port) throws IOException
	{
		return new OAuthServer(port);
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The statuses posted, in order. */
	public List<String> statuses()
	{
		return new ArrayList<String>(statuses);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, String> oauth = header(exchange.getRequestHeaders().getFirst("Authorization"));
		Token token = tokens.get(String.valueOf(oauth.get("oauth_token")));
		int status = 200;
		String reply;
		if (path.endsWith("/oauth/authorize") && tokens.containsKey(String.valueOf(query.get("oauth_token")))
				&& !tokens.get(query.get("oauth_token")).access)
		{
			// The page signs the account in at once and sends the browser back to the application.
			Token request = tokens.get(query.get("oauth_token"));
			request.verifier = UUID.randomUUID().toString();
			String location = request.callback + (request.callback.contains("?") ? "&" : "?") + "oauth_token="
					+ encode(query.get("oauth_token")) + "&oauth_verifier=" + encode(request.verifier);
			exchange.getResponseHeaders().set("Location", location);
			send(exchange, 302, "text/html", "<a href=\"" + location + "\">Continue</a>");
			return;
		}
		else if (!signed(exchange, path, query, body, oauth, token))
		{
			status = 401;
			reply = "Invalid signature";
		}
		else if (path.endsWith("/oauth/request_token") && token == null && oauth.containsKey("oauth_callback"))
		{
			reply = issue(oauth.get("oauth_consumer_key"), oauth.get("oauth_callback"), false) + "&oauth_callback_confirmed=true";
		}
		else if (path.endsWith("/oauth/access_token") && token != null && !token.access && token.verifier != null
				&& token.verifier.equals(oauth.get("oauth_verifier")))
		{
			tokens.remove(oauth.get("oauth_token"));
			reply = issue(token.consumer, null, true) + "&user_id=" + encode(data.getProperty("user.id")) + "&screen_name="
					+ encode(data.getProperty("user.screen_name"));
		}
		else if (path.endsWith("/statuses/update.json") && token != null && token.access && form(body).containsKey("status"))
		{
			String text = form(body).get("status");
			statuses.add(text);
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			reply = "{\"id\":" + statuses.size() + ",\"text\":" + quote(text) + ",\"created_at\":\"" + format.format(new Date())
					+ "\",\"user\":{\"id\":" + data.getProperty("user.id") + ",\"screen_name\":"
					+ quote(data.getProperty("user.screen_name")) + "}}";
			send(exchange, 200, "application/json", reply);
			return;
		}
		else
		{
			status = 401;
			reply = "Not authorized";
		}
		send(exchange, status, "text/plain", reply);
	}

	/** Issues a token for the consumer and returns it as a form-encoded reply. */
	private String issue(String consumer, String callback, boolean access)
	{
		Token token = new Token();
		token.secret = UUID.randomUUID().toString();
		token.consumer = consumer;
		token.callback = callback;
		token.access = access;
		// Access tokens start with the account's id, as twitter4j's AccessToken reads them.
		String key = (access ? data.getProperty("user.id") + "-" : "") + UUID.randomUUID();
		tokens.put(key, token);
		return "oauth_token=" + encode(key) + "&oauth_token_secret=" + encode(token.secret);
	}

	/** Checks the request's HMAC-SHA1 signature with the consumer's secret and the token's. */
	private boolean signed(HttpExchange exchange, String path, Map<String, String> query, String body,
			Map<String, String> oauth, Token token) throws IOException
	{
		String consumerSecret = data.getProperty("consumer." + oauth.get("oauth_consumer_key"));
		if (consumerSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| (token != null && !token.consumer.equals(oauth.get("oauth_consumer_key"))))
		{
			return false;
		}
		Map<String, String> params = new TreeMap<String, String>();
		for (Map<String, String> part : List.of(query, form(body), oauth))
		{
			for (Map.Entry<String, String> entry : part.entrySet())
			{
				params.put(encode(entry.getKey()), encode(entry.getValue()));
			}
		}
		params.remove("oauth_signature");
		params.remove("realm");
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			normalized.append(normalized.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
		}
		String base = exchange.getRequestMethod() + "&" + encode("http://" + exchange.getRequestHeaders().getFirst("Host") + path)
				+ "&" + encode(normalized.toString());
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret)))
					.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return expected.equals(oauth.get("oauth_signature"));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/** The parameters of an OAuth Authorization header. */
	private static Map<String, String> header(String authorization)
	{
		Map<String, String> params = new TreeMap<String, String>();
		if (authorization != null && authorization.startsWith("OAuth "))
		{
			for (String part : authorization.substring(6).split(","))
			{
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2)
				{
					params.put(decode(pair[0]), decode(pair[1].replaceAll("^\"|\"$", "")));
				}
			}
		}
		return params;
	}

	private static Map<String, String> form(String encoded)
	{
		Map<String, String> params = new TreeMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
		{
			for (String part : encoded.split("&"))
			{
				String[] pair = part.split("=", 2);
				params.put(decode(pair[0]), pair.length == 2 ? decode(pair[1]) : "");
			}
		}
		return params;
	}

	/** RFC 3986 percent-encoding, as OAuth signs. */
	private static String encode(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String value)
	{
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static String quote(String text)
	{
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray())
		{
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static void send(HttpExchange exchange, int status, String type, String reply) throws IOException
	{
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** Serves on the port given, or the one of the twitter_url and netflix_url settings. */
	public static void main(String[] args) throws IOException
	{
		OAuthServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8471);
		System.out.println("OAuth stand-in on 127.0.0.1:" + server.port());
	}
}
