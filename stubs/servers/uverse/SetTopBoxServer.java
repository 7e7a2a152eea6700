// Stand-in for a U-verse set-top box: serves /companion on loopback, decodes each request with the
// library's own Codec, checks its signature, keeps the ops it receives and answers hello, info and
// state from its channel and power, which the ops change. Its data is in uverse.properties.
package uverse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class SetTopBoxServer {
	/** Every decoded request, e.g. "op=tune&s=105&type=displayChannel". */
	public final List<String> ops = new CopyOnWriteArrayList<String>();
	public volatile int channel;
	public volatile boolean power = true;

	private final Properties data;
	private final String prefix;
	private final HttpServer server;
	private final List<String> channels;
	private int seq;

	/** Starts the box named in the data (e.g. "living"). */
	public SetTopBoxServer(String name) throws Exception {
		data = DcmServer.load();
		prefix = "box." + name + ".";
		channel = Integer.parseInt(data.getProperty(prefix + "channel"));
		seq = Integer.parseInt(data.getProperty(prefix + "seq"));
		channels = Arrays.asList(data.getProperty("guide.channels").split(","));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(data.getProperty(prefix + "port"))), 0);
		server.createContext("/companion", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = params(new URI(ex.getRequestURI().toString()).getRawQuery());
			String[] pairing = data.getProperty(prefix + "pairingSet").split(":");
			Object codec = codec(pairing[0], pairing[1]);
			String hash = query.get("hash");
			int reqSeq = (int) Long.parseLong(hash.substring(0, 8), 16);
			Method sign = codec.getClass().getMethod("GenerateSignature", int.class, int.class);
			sign.setAccessible(true);
			if (!pairing[0].equals(query.get("cid")) || !hash.equals(sign.invoke(codec, reqSeq, body.length))) {
				reply(ex, 403, "<response status=\"403\"/>");
				return;
			}
			Method decode = codec.getClass().getMethod("Decode", byte[].class);
			decode.setAccessible(true);
			decode.invoke(codec, body);
			int length = ((body[0] & 0xff) << 24) | ((body[1] & 0xff) << 16) | ((body[2] & 0xff) << 8) | (body[3] & 0xff);
			String request = new String(body, 4, length, StandardCharsets.UTF_8);
			ops.add(request);
			seq = Math.max(seq, reqSeq);
			reply(ex, 200, answer(params(request)));
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private String answer(Map<String, String> p) {
		String op = p.get("op");
		switch (op) {
		case "hello":
			return "<response seq=\"" + seq + "\"/>";
		case "state":
			return String.valueOf(power);
		case "info":
			String title = data.getProperty("guide." + channel);
			return "<response><programs>" + (power && title != null ? "<program assetType=\"live\" ch=\"" + channel
					+ "\" title=\"" + title + "\"/>" : "") + "</programs></response>";
		case "tune":
			if ("displayChannel".equals(p.get("type"))) {
				channel = Integer.parseInt(p.get("s"));
			}
			break;
		case "remotekey":
			key(p.get("key"));
			break;
		case "open":
		case "listen":
			break;
		default:
			return "<response status=\"404\"/>";
		}
		return "<response status=\"200\"/>";
	}

	private void key(String key) {
		int i = channels.indexOf(String.valueOf(channel));
		if ("power".equals(key)) {
			power = !power;
		} else if ("poweron".equals(key) || "poweroff".equals(key)) {
			power = "poweron".equals(key);
		} else if ("channelup".equals(key)) {
			channel = Integer.parseInt(channels.get((i + 1) % channels.size()));
		} else if ("channeldown".equals(key)) {
			channel = Integer.parseInt(channels.get((i + channels.size() - 1) % channels.size()));
		}
	}

	/** The library's Codec for this box's pairing, keyed to the box's address. */
	private Object codec(String id, String key) throws Exception {
		Class<?> keySet = Class.forName("com.att.uverseconnected.SetTopBox$KeySet");
		Object set = keySet.getEnumConstants()["custom".equals(data.getProperty(prefix + "clientVersion")) ? 1 : 0];
		Constructor<?> c = Class.forName("com.att.uverseconnected.Codec").getConstructor(String.class, String.class,
				String.class, keySet);
		c.setAccessible(true);
		return c.newInstance(id, key, "127.0.0.1", set);
	}

	private static Map<String, String> params(String s) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, int code, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
