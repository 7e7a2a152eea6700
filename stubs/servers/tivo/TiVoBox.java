// Stand-in for a TiVo DVR on loopback ports: the TCP command port (one "IRCODE ...", "SETCH ...",
// "FORCECH ..." or "TELEPORT ..." line per command, each ending in \r), and the HTTPS TiVoConnect
// server with digest authentication (user "tivo", the Media Access Key) that answers Now Playing
// from nowplaying.xml. It keeps every command line and every request it accepts.
package tivo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TiVoBox
{
	private static final String DIR = "stubs/servers/tivo/";
	private static final String REALM = "TiVo DVR";

	/** Command lines received, without the \r. */
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	/** Query strings of the TiVoConnect requests that passed authentication. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final String mediaAccessKey;
	private final String nonce = UUID.randomUUID().toString();
	private final ServerSocket commandSocket;
	private final HttpsServer https;
	private volatile String channel = "";

	public TiVoBox(int commandPort, int httpsPort, String mediaAccessKey) throws Exception
	{
		this.mediaAccessKey = mediaAccessKey;
		commandSocket = new ServerSocket(commandPort, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "TiVoBox commands");
		acceptor.setDaemon(true);
		acceptor.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "tivo.p12"))
		{
			keys.load(in, "tivostub".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "tivostub".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/TiVoConnect", this::tivoConnect);
		https.start();
	}

	public void stop() throws IOException
	{
		commandSocket.close();
		https.stop(0);
	}

	/** The channel of the last SETCH or FORCECH. */
	public String channel()
	{
		return channel;
	}

	private void accept()
	{
		while (!commandSocket.isClosed())
		{
			try
			{
				Socket client = commandSocket.accept();
				Thread reader = new Thread(() -> read(client), "TiVoBox client");
				reader.setDaemon(true);
				reader.start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void read(Socket client)
	{
		try (Socket socket = client)
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != -1; c = in.read())
			{
				if (c != '\r')
				{
					line.append((char) c);
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				lines.add(command);
				String[] words = command.split(" ", 2);
				if ((words[0].equals("SETCH") || words[0].equals("FORCECH")) && words.length > 1)
				{
					channel = words[1];
					out.write(("CH_STATUS " + channel + " REMOTE\r").getBytes(StandardCharsets.US_ASCII));
				}
			}
		}
		catch (IOException e)
		{
			// the device closed the connection
		}
	}

	private void tivoConnect(HttpExchange exchange) throws IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		if (!authorized(exchange))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate",
					"Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		requests.add(query);
		byte[] body;
		int status = 200;
		if (query != null && query.contains("Command=QueryContainer") && query.contains("Container=%2FNowPlaying"))
		{
			body = Files.readAllBytes(Paths.get(DIR + "nowplaying.xml"));
		}
		else
		{
			status = 404;
			body = "<TiVoContainer/>".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Checks the digest the request carries against user "tivo" and the Media Access Key. */
	private boolean authorized(HttpExchange exchange)
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest "))
		{
			return false;
		}
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header.substring(7));
		while (m.find())
		{
			fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		if (!"tivo".equals(fields.get("username")) || !nonce.equals(fields.get("nonce")) || fields.get("uri") == null)
		{
			return false;
		}
		String ha1 = md5("tivo:" + REALM + ":" + mediaAccessKey);
		String ha2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri"));
		String expected = fields.containsKey("qop")
				? md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + ha2);
		return expected.equals(fields.get("response"));
	}

	private static String md5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
