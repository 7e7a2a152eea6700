// Stand-in for the U-verse DCM server: answers the library's Dcm* requests over HTTPS on loopback,
// trusting only the project's test client certificate, from the data in uverse.properties.
package uverse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DcmServer {
	public static final String DATA = "stubs/servers/uverse/uverse.properties";
	public static final String CERT = "src/main/res/raw/uverse_client";

	/** Every request received, as its XML text. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The support logs uploaded. */
	public final List<String> logs = new CopyOnWriteArrayList<String>();

	final Properties data;
	private final HttpsServer server;
	private final SSLContext ssl;
	private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();
	private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
	private final Set<String> paired = new HashSet<String>();
	private int counter;

	public DcmServer() throws Exception {
		data = load();
		String password = data.getProperty("keystore.password");
		String bundle = new String(Files.readAllBytes(Paths.get(CERT)), StandardCharsets.US_ASCII);
		byte[] p12 = Base64.getMimeDecoder().decode(bundle.split("--")[1]);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(p12), password.toCharArray());
		// The host trusts this server's certificate, as a device trusts a real server's.
		Path trust = Files.createTempFile("uverse-trust", ".p12");
		trust.toFile().deleteOnExit();
		Files.write(trust, p12);
		System.setProperty("javax.net.ssl.trustStore", trust.toString());
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.trustStorePassword", password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		ssl = SSLContext.getInstance("TLS", tlsProvider());
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(data.getProperty("dcm.port"))), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = ssl.getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/dcm/", this::handle);
		server.start();
	}

	static Properties load() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(DATA)) {
			p.load(in);
		}
		return p;
	}

	/**
	 * Conscrypt where the host has it: Robolectric puts it first, and the JDK's TLS then fails on
	 * its EC parameters.
	 */
	private static Provider tlsProvider() throws Exception {
		try {
			return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
		} catch (ClassNotFoundException e) {
			return SSLContext.getDefault().getProvider();
		}
	}

	/** The context this server's certificate is trusted in, for the host's default trust. */
	public SSLContext sslContext() {
		return ssl;
	}

	public void stop() {
		server.stop(0);
	}

	/** Ends every open session: the next keep-alive is told so. */
	public void expireSessions() {
		sessions.replaceAll((k, v) -> false);
	}

	private void handle(HttpExchange ex) {
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(body);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String name = root.getTagName();
			StringBuilder out = new StringBuilder("<" + name + "Response>");
			out.append(answer(name, root));
			out.append("</" + name + "Response>");
			byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private String answer(String name, Element root) {
		if (name.equals("dcmHello")) {
			return hello(root);
		}
		String session = text(root, "session", "id");
		if (session == null || !sessions.containsKey(session)) {
			return status("5.1.16", "Invalid session") + "<error><invalidSession/></error>";
		}
		if (!sessions.get(session)) {
			return status("5.1.16", "Session expired") + "<error><sessionExpired/></error>";
		}
		switch (name) {
		case "dcmKeepAlive":
			return success() + "<keepAlive>" + data.getProperty("keepAlive") + "</keepAlive>";
		case "dcmSniffUpdate":
			return success() + boxes();
		case "dcmUploadLog":
			logs.add(text(root, "data"));
			return success();
		case "dcmUseStb":
			return useStb(text(root, "setTopBox", "id"), text(root, "setTopBox", "nonce"));
		default:
			return status("5.2.4", "Unknown request") + "<error><invalidXML/></error>";
		}
	}

	/**
	 * A session opens for the registered app once it names a box of the account, or returns the
	 * nonce of a service path check; else the first box is offered for the check.
	 */
	private String hello(Element root) {
		if (!data.getProperty("app.id").equals(text(root, "application", "id"))
				|| !data.getProperty("app.hash").equals(text(root, "application", "hash"))) {
			return status("5.0.5", "Application blocked") + "<error><disallowedDaisApp/></error>";
		}
		String nonce = text(root, "openReq", "nonce");
		boolean known = nonce != null ? nonce.equals(nonces.remove(text(root, "openReq", "stbid")))
				: box(text(root, "knownSetTopBoxes", "id")) != null;
		if (!known) {
			String b = "box." + data.getProperty("boxes").split(",")[0] + ".";
			String id = data.getProperty(b + "id");
			String issued = "N" + (++counter);
			nonces.put(id, issued);
			return status("2.3.21", "Service path check required")
					+ "<error><servicePathCheckRequired><stbid>" + id + "</stbid><ip>127.0.0.1</ip><port>"
					+ data.getProperty(b + "port") + "</port><pairingSet>" + data.getProperty(b + "pairingSet")
					+ "</pairingSet><clientVersion>" + data.getProperty(b + "clientVersion")
					+ "</clientVersion><nonce>" + issued + "</nonce><url>" + data.getProperty("listenerUrl")
					+ "?check=" + issued + "</url></servicePathCheckRequired></error>";
		}
		String session = "S" + (++counter);
		sessions.put(session, true);
		StringBuilder sb = new StringBuilder(success());
		sb.append("<session><id>").append(session).append("</id></session>");
		sb.append("<keepAlive>").append(data.getProperty("keepAlive")).append("</keepAlive>");
		sb.append("<MPFListenerURL>").append(data.getProperty("listenerUrl")).append("</MPFListenerURL>");
		sb.append("<appAccessControl><blackListedOperations>");
		for (String op : data.getProperty("blackListedOperations").split(",")) {
			sb.append("<operation>").append(op).append("</operation>");
		}
		sb.append("</blackListedOperations></appAccessControl>");
		return sb.append(boxes()).toString();
	}

	/** A managed box pairs the first time only with its nonce. */
	private synchronized String useStb(String id, String nonce) {
		String b = box(id);
		if (b == null) {
			return status("5.1.14", "Unknown set-top box");
		}
		if ("managed".equals(data.getProperty(b + "mode")) && !paired.contains(id)) {
			if (nonce == null) {
				return status("2.3.19", "Nonce required") + "<error><nonceRequired/></error>";
			}
			if (!nonce.equals(data.getProperty(b + "nonce"))) {
				return status("5.0.8", "Invalid nonce");
			}
		}
		paired.add(id);
		return success() + "<pairingSet>" + data.getProperty(b + "pairingSet") + "</pairingSet><clientVersion>"
				+ data.getProperty(b + "clientVersion") + "</clientVersion>";
	}

	private String boxes() {
		StringBuilder sb = new StringBuilder("<setTopBoxes>");
		for (String name : data.getProperty("boxes").split(",")) {
			String b = "box." + name + ".";
			sb.append("<setTopBox><id>").append(data.getProperty(b + "id")).append("</id><ip>127.0.0.1</ip><port>")
					.append(data.getProperty(b + "port")).append("</port><friendlyName>")
					.append(data.getProperty(b + "name")).append("</friendlyName><daisEnabled>")
					.append(data.getProperty(b + "mode")).append("</daisEnabled><lastModified>")
					.append(data.getProperty(b + "lastModified")).append("</lastModified>")
					.append(paired.contains(data.getProperty(b + "id")) ? "<wasAssociated/>" : "")
					.append("</setTopBox>");
		}
		return sb.append("</setTopBoxes>").toString();
	}

	/** The data prefix of the box with this id, or null. */
	private String box(String id) {
		for (String name : data.getProperty("boxes").split(",")) {
			if (data.getProperty("box." + name + ".id").equals(id)) {
				return "box." + name + ".";
			}
		}
		return null;
	}

	private String success() {
		return status("2.0.0", "Success");
	}

	private static String status(String code, String description) {
		return "<status><code>" + code + "</code><description>" + description + "</description></status>";
	}

	/** The text of the first element of this name, inside the first of the given parent, or null. */
	private static String text(Element root, String... path) {
		Element e = root;
		for (String tag : path) {
			NodeList list = e.getElementsByTagName(tag);
			if (list.getLength() == 0) {
				return null;
			}
			e = (Element) list.item(0);
		}
		return e.getTextContent();
	}
}
