// Stand-in for a DISH receiver on this machine. It answers SSDP searches sent to 127.0.0.1:1900 (the
// ssdp_address setting) with the location of its description XML, and serves the UPnP SOAP calls
// EchoPairing1 and EchoWebEvents1 on a loopback HTTP port. For each Connection_Request it dials back
// over TLS to the caller's Connection_Port: for pairing it runs the 64-byte-header XML exchange and
// shows a 4-hex-digit code (shownCode(), printed too); for web events it accepts only the paired
// certificate and answers framed revent commands from receiver.json. It keeps the keys, tunes and
// recording plays it received, and tells its connections of each tune.
package dish;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class DishReceiver
{
	static final String DATA = "stubs/servers/dish/receiver.json";
	static final String DEVICE_TYPE = "urn:schemas-echostar-com:device:EchoStarReceiver:1";

	/** Remote keys as their wire names (KEY_VIEW, KEY_1, ...). */
	public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
	/** Channels asked for, by keys or channel change, as entered ("107", "5"). */
	public final List<String> tunes = Collections.synchronizedList(new ArrayList<String>());
	/** Recordings played, by program id. */
	public final List<String> plays = Collections.synchronizedList(new ArrayList<String>());

	private final JsonNode data;
	private final List<OutputStream> connections = Collections.synchronizedList(new ArrayList<OutputStream>());
	private final ScheduledExecutorService digitTimer = Executors.newSingleThreadScheduledExecutor();
	private final StringBuilder entered = new StringBuilder();
	private ScheduledFuture<?> pendingTune;
	private HttpServer http;
	private DatagramSocket ssdp;
	private SSLContext tls;
	private X509Certificate certificate;
	private volatile X509Certificate paired;
	private volatile String code;
	private int currentChannel;

	public DishReceiver() throws IOException
	{
		data = new ObjectMapper().readTree(new File(DATA));
	}

	public String name()
	{
		return data.get("name").asText();
	}

	/** The code on the screen while a pairing waits for its secret; null otherwise. */
	public String shownCode()
	{
		return code;
	}

	public boolean isPaired()
	{
		return paired != null;
	}

	/** Starts the HTTP server on a free loopback port and the SSDP answer on 127.0.0.1:1900. */
	public DishReceiver start() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		X500Principal principal = new X500Principal("CN=" + name());
		generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		generator.setIssuerDN(principal);
		generator.setSubjectDN(principal);
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		certificate = generator.generateX509Certificate(keyPair.getPrivate(), "BC");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("receiver", keyPair.getPrivate(), "receiver".toCharArray(), new X509Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "receiver".toCharArray());
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), new TrustManager[] { new AnyServer() }, null);

		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/description.xml", this::description);
		http.createContext("/upnp/control/EchoPairing1", this::pairingRequest);
		http.createContext("/upnp/control/EchoWebEvents1", this::webEventsRequest);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1900));
		thread(this::answerSearches);
		return this;
	}

	public void stop()
	{
		http.stop(0);
		ssdp.close();
		synchronized (connections)
		{
			for (OutputStream out : connections)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		digitTimer.shutdownNow();
	}

	/** Runs the receiver on its own. */
	public static void main(String[] args) throws Exception
	{
		new DishReceiver().start();
		System.out.println("DISH receiver on 127.0.0.1, SSDP port 1900");
	}

	private interface Task
	{
		void run() throws Exception;
	}

	private static void thread(final Task task)
	{
		Thread t = new Thread(() -> {
			try
			{
				task.run();
			}
			catch (Exception e)
			{
				// a closed socket ends the task
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- discovery

	/** An M-SEARCH for all devices, root devices or this device type gets the description's location. */
	private void answerSearches() throws IOException
	{
		byte[] buffer = new byte[1500];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(packet);
			String search = new String(packet.getData(), 0, packet.getLength());
			String st = header(search, "ST");
			if (!search.startsWith("M-SEARCH") || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(DEVICE_TYPE)))
				continue;
			byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort()
					+ "/description.xml\r\nST: " + st + "\r\nUSN: uuid:" + data.get("receiverId").asText() + "::" + st + "\r\n\r\n").getBytes();
			ssdp.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
		}
	}

	private static String header(String message, String name)
	{
		for (String line : message.split("\r\n"))
		{
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
				return line.substring(colon + 1).trim();
		}
		return "";
	}

	private void description(HttpExchange exchange) throws IOException
	{
		String id = data.get("receiverId").asText();
		reply(exchange, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n<specVersion><major>1</major><minor>0</minor></specVersion>\n"
				+ "<device>\n<deviceType>" + DEVICE_TYPE + "</deviceType>\n<friendlyName>" + name() + "</friendlyName>\n"
				+ "<manufacturer>Dish Network</manufacturer>\n<manufacturerURL>dishnetwork.com</manufacturerURL>\n<modelName>" + data.get("softwareVersion").asText()
				+ "</modelName>\n<UDN>uuid:" + id + "</UDN>\n<serviceList>\n"
				+ "<service><serviceType>urn:schemas-echostar-com:service:EchoPairing:1</serviceType><controlURL>/upnp/control/EchoPairing1</controlURL></service>\n"
				+ "<service><serviceType>urn:schemas-echostar-com:service:EchoWebEvents:1</serviceType><controlURL>/upnp/control/EchoWebEvents1</controlURL></service>\n"
				+ "</serviceList>\n</device>\n</root>\n");
	}

	// ---------------------------------------------------------------- SOAP

	private void pairingRequest(HttpExchange exchange) throws IOException
	{
		final InetAddress caller = exchange.getRemoteAddress().getAddress();
		final int port = Integer.parseInt(value(body(exchange), "Connection_Port"));
		reply(exchange, 200, soap("<u:Connection_RequestResponse xmlns:u=\"urn:schemas-echostar-com:service:EchoPairing:1\"/>"));
		thread(() -> pair(caller, port));
	}

	/** System_Information is answered in the reply; a Connection_Request from an unpaired device gets 402. */
	private void webEventsRequest(HttpExchange exchange) throws IOException
	{
		String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
		String request = body(exchange);
		if (action != null && action.contains("#System_Information"))
		{
			reply(exchange, 200, soap("<u:System_InformationResponse xmlns:u=\"urn:schemas-echostar-com:service:EchoWebEvents:1\"><Receiver_ID>"
					+ data.get("receiverId").asText() + "</Receiver_ID><Software_Version>" + data.get("softwareVersion").asText()
					+ "</Software_Version></u:System_InformationResponse>"));
			return;
		}
		if (paired == null)
		{
			reply(exchange, 402, soap("<s:Fault><faultstring>Not paired</faultstring></s:Fault>"));
			return;
		}
		final InetAddress caller = exchange.getRemoteAddress().getAddress();
		final int port = Integer.parseInt(value(request, "Connection_Port"));
		reply(exchange, 200, soap("<u:Connection_RequestResponse xmlns:u=\"urn:schemas-echostar-com:service:EchoWebEvents:1\"/>"));
		thread(() -> serve(caller, port));
	}

	private static String soap(String body)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	private static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** The text of the first element of that name. */
	static String value(String xml, String tag)
	{
		Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private SSLSocket dial(InetAddress address, int port) throws IOException
	{
		SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(address, port);
		socket.startHandshake();
		return socket;
	}

	// ---------------------------------------------------------------- pairing

	/**
	 * Request/ack, options, configuration/ack (the code is then shown), secret/ack. The code is the
	 * first byte of alpha and the nonce; alpha is SHA-256 over this receiver's RSA modulus and
	 * exponent, the device's, and the nonce. A secret equal to alpha pairs the device's certificate.
	 */
	private void pair(InetAddress address, int port) throws Exception
	{
		try (SSLSocket socket = dial(address, port))
		{
			X509Certificate device = (X509Certificate) socket.getSession().getPeerCertificates()[0];
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			sendPairing(out, 10, 1, "<pairing_req><svc_name>" + name() + "</svc_name></pairing_req>");
			readPairing(in, 11);
			String encoding = "<encoding><type>3</type><min_length>4</min_length><max_length>4</max_length><pref_length>4</pref_length></encoding>";
			sendPairing(out, 20, 1, "<config_options><in_encodings>" + encoding + "</in_encodings><out_encodings>" + encoding
					+ "</out_encodings><pref_role>1</pref_role></config_options>");
			readPairing(in, 20);
			sendPairing(out, 30, 1, "<config><encoding><type>3</type><symbol_length>4</symbol_length></encoding><client_role>1</client_role></config>");
			readPairing(in, 31);
			byte[] nonce = new byte[1];
			new SecureRandom().nextBytes(nonce);
			byte[] alpha = anymote.GoogleTv.alpha(certificate, device, nonce);
			code = String.format("%02X%02X", alpha[0], nonce[0]);
			System.out.println("DISH receiver " + name() + " shows pairing code " + code);
			String secret = value(readPairing(in, 40), "bytes");
			boolean match = secret.equalsIgnoreCase(hex(alpha));
			code = null;
			if (match)
				paired = device;
			sendPairing(out, 41, match ? 1 : 4, "");
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/** A pairing message: "server" and the XML size in the 64-byte header, then the XML, in one write. */
	private static void sendPairing(OutputStream out, int type, int status, String body) throws IOException
	{
		byte[] xml = ("<pairing_msg><status>" + status + "</status><msg_type>" + type + "</msg_type>" + body + "</pairing_msg>").getBytes("UTF-8");
		out.write(frame("server", 1, (byte) 0, xml));
		out.flush();
	}

	private static String readPairing(DataInputStream in, int type) throws IOException
	{
		String xml = readFrame(in);
		if (!value(xml, "msg_type").equals(String.valueOf(type)))
			throw new IOException("expected pairing message " + type + ", got " + xml);
		return xml;
	}

	/** 64-byte header (name at 0, XML size at 32, version at 36, creator at 38), then the XML. */
	private static byte[] frame(String name, int version, byte creator, byte[] xml)
	{
		ByteBuffer buffer = ByteBuffer.allocate(64 + xml.length);
		buffer.put(name.getBytes(), 0, Math.min(name.length(), 32));
		buffer.putInt(32, xml.length).putShort(36, (short) version).put(38, creator);
		buffer.position(64);
		buffer.put(xml);
		return buffer.array();
	}

	private static String readFrame(DataInputStream in) throws IOException
	{
		byte[] header = new byte[64];
		in.readFully(header);
		byte[] xml = new byte[ByteBuffer.wrap(header).getInt(32)];
		in.readFully(xml);
		return new String(xml, "UTF-8");
	}

	// ---------------------------------------------------------------- web events

	/** Answers each framed revent command of the paired device until it closes. */
	private void serve(InetAddress address, int port) throws Exception
	{
		try (SSLSocket socket = dial(address, port))
		{
			if (!paired.equals(socket.getSession().getPeerCertificates()[0]))
				return;
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			connections.add(out);
			try
			{
				while (true)
				{
					String command = readFrame(in);
					String reply = answer(command);
					send(out, "<revent>\n<event_id>" + value(command, "event_id") + "</event_id>\n<etype>1048576</etype>\n<estatus>1</estatus>\n"
							+ "<cmd_cat>4</cmd_cat>\n<cmd>" + value(command, "cmd") + "</cmd>\n<eaction>" + value(command, "eaction") + "</eaction>\n"
							+ reply + "</revent>\n");
				}
			}
			finally
			{
				connections.remove(out);
			}
		}
	}

	private void send(OutputStream out, String xml) throws IOException
	{
		synchronized (out)
		{
			out.write(frame(data.get("receiverId").asText(), 13, (byte) 0, xml.getBytes("UTF-8")));
			out.flush();
		}
	}

	/** The reply's body for one command, by its cmd number. */
	private String answer(String command)
	{
		String status = "<estatus_list><event_status><event_id>" + value(command, "event_id") + "</event_id><estatus>1</estatus></event_status></estatus_list>\n";
		switch (Integer.parseInt(value(command, "cmd")))
		{
		case 65:
			return channelList();
		case 66:
			if (value(command, "eaction").equals("4"))
				return recordingList();
			plays.add(value(command, "pgm_id"));
			return status;
		case 68:
			press(value(command, "remote_key"));
			return status;
		case 69:
			tune(value(command, "channel"));
			return status;
		case 72:
			StringBuilder locks = new StringBuilder("<re_rcvr_lock>");
			for (java.util.Iterator<String> names = data.get("locks").getFieldNames(); names.hasNext();)
			{
				String lock = names.next();
				locks.append("<").append(lock).append(">").append(data.get("locks").get(lock).asInt()).append("</").append(lock).append(">");
			}
			return locks.append("</re_rcvr_lock>\n").toString();
		case 73:
			return "<re_tv_info>" + avInfo(currentChannel) + "</re_tv_info>\n";
		default:
			// heartbeat (71), purchase (74), timers (64)
			return status;
		}
	}

	/** Live TV on the receiver's channel number, or nothing on screen for 0. */
	private static String avInfo(int channel)
	{
		return "<av_info><av_type>" + (channel == 0 ? 4 : 0) + "</av_type><av_mode>" + (channel == 0 ? 1 : 2) + "</av_mode><chan_num>" + channel
				+ "</chan_num><pgm_id>0</pgm_id></av_info>";
	}

	/** The wire form of each channel: HD push numbers, off-air major/minor, or the plain number. */
	private String channelList()
	{
		StringBuilder list = new StringBuilder("<file_type>3</file_type>\n<svc_list>\n");
		for (int i = 0; i < data.get("channels").size(); i++)
		{
			JsonNode c = data.get("channels").get(i);
			String number = c.get("number").asText();
			int attrib = c.path("hd").asBoolean() ? 0x400 : 0;
			String extra = "";
			int channel = receiverNumber(i);
			if (number.contains("-"))
			{
				attrib |= 0x100000;
				extra = "<major>" + number.split("-")[0] + "</major><minor>" + number.split("-")[1] + "</minor>";
			}
			list.append("<svc><channel>").append(channel).append("</channel><attrib>").append(attrib).append("</attrib><svc_name>")
					.append(c.get("name").asText()).append("</svc_name>").append(extra).append("</svc>\n");
		}
		return list.append("</svc_list>\n").toString();
	}

	/** The receiver's own number of a channel: 4000 + its index for off-air ones, 0xB800 | n for HD push. */
	private int receiverNumber(int index)
	{
		JsonNode c = data.get("channels").get(index);
		String number = c.get("number").asText();
		if (number.contains("-"))
			return 4000 + index;
		return Integer.parseInt(number) | (c.path("hdPush").asBoolean() ? 0xB800 : 0);
	}

	private String recordingList()
	{
		StringBuilder list = new StringBuilder("<file_type>1</file_type>\n<pvr_list>\n");
		for (JsonNode r : data.get("recordings"))
		{
			list.append("<pvr_record><pgm_id>").append(r.get("id").asText()).append("</pgm_id><event_name>").append(r.get("title").asText())
					.append("</event_name><svc_name>").append(r.get("name").asText()).append("</svc_name><channel>").append(r.get("channel").asText())
					.append("</channel><ext_info>").append(r.get("episode").asText()).append("</ext_info><rec_time>").append(r.get("recTime").asText())
					.append("</rec_time><upid>").append(r.get("upid").asText()).append("</upid><duration>").append(r.get("duration").asInt())
					.append("</duration><pvr_attrib>0</pvr_attrib></pvr_record>\n");
		}
		return list.append("</pvr_list>\n").toString();
	}

	/** Digits enter a channel, tuned one second after the last digit or at the next other key. */
	private synchronized void press(String key)
	{
		keys.add(key);
		if (pendingTune != null)
			pendingTune.cancel(false);
		if (key.matches("KEY_\\d"))
		{
			entered.append(key.charAt(4));
			pendingTune = digitTimer.schedule(this::tuneEntered, 1, TimeUnit.SECONDS);
		}
		else
			tuneEntered();
	}

	private synchronized void tuneEntered()
	{
		if (entered.length() > 0)
			tune(entered.toString());
		entered.setLength(0);
	}

	/**
	 * Tunes to the channel shown as that number, or as that major number ("5" for "5-3"), and tells
	 * each connection with an async update; an unknown number leaves nothing on screen.
	 */
	public synchronized void tune(String number)
	{
		tunes.add(number);
		currentChannel = 0;
		for (int i = 0; i < data.get("channels").size(); i++)
		{
			String shown = data.get("channels").get(i).get("number").asText();
			if (shown.equals(number) || shown.startsWith(number + "-"))
			{
				currentChannel = receiverNumber(i);
				break;
			}
		}
		String update = "<revent>\n<cmd>0</cmd>\n<re_stb_async_update><case_id>1</case_id>" + avInfo(currentChannel) + "</re_stb_async_update>\n</revent>\n";
		synchronized (connections)
		{
			for (OutputStream out : connections)
			{
				try
				{
					send(out, update);
				}
				catch (IOException e)
				{
					// the connection is closing
				}
			}
		}
	}

	/** Takes any device's certificate; the pairing decides whom to trust. */
	private static class AnyServer implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
