// Stand-in for a Google TV on this machine: it answers Anymote discovery from loopback senders,
// runs the pairing exchange on its port + 1 (showing its code in shownCode() and on stdout),
// accepts Anymote connections only from paired client certificates, and keeps the keys, mouse
// moves and flings it receives.
package anymote;

import com.talralin.remote.anymote.protobuf.AnymoteProtos.FlingResult;
import com.talralin.remote.anymote.protobuf.AnymoteProtos.RemoteMessage;
import com.talralin.remote.anymote.protobuf.AnymoteProtos.RequestMessage;
import com.talralin.remote.anymote.protobuf.AnymoteProtos.ResponseMessage;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceConfiguration;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceConfigurationAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.EncodingType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PairingRequestAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.MessageType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.Status;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.Secret;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.SecretAck;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class GoogleTv
{
	/** Keys as "DOWN KEYCODE_A", mouse moves as "dx,dy", flung URIs. */
	public final List<String> keys = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> mouseMoves = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> flings = Collections.synchronizedList(new ArrayList<String>());
	/** Discovery requests received. */
	public final List<String> discoveries = Collections.synchronizedList(new ArrayList<String>());

	private final String name;
	private final int port;
	private final int discoveryPort;
	private final Set<BigInteger> pairedKeys = ConcurrentHashMap.newKeySet();
	private final List<java.io.Closeable> open = new ArrayList<java.io.Closeable>();
	private volatile String code;
	private SSLContext anymoteContext;
	private SSLContext pairingContext;

	public GoogleTv(String name, int port, int discoveryPort)
	{
		this.name = name;
		this.port = port;
		this.discoveryPort = discoveryPort;
	}

	/** The code the TV shows while a pairing waits for its secret; null otherwise. */
	public String shownCode()
	{
		return code;
	}

	public void start() throws Exception
	{
		Security.addProvider(new BouncyCastleProvider());
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		X500Principal principal = new X500Principal("CN=" + name);
		generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		generator.setIssuerDN(principal);
		generator.setSubjectDN(principal);
		generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate certificate = generator.generateX509Certificate(keyPair.getPrivate(), "BC");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("tv", keyPair.getPrivate(), "tv".toCharArray(), new X509Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "tv".toCharArray());

		anymoteContext = SSLContext.getInstance("TLS");
		anymoteContext.init(keyManagers.getKeyManagers(), new TrustManager[] { new ClientTrust(true) }, null);
		pairingContext = SSLContext.getInstance("TLS");
		pairingContext.init(keyManagers.getKeyManagers(), new TrustManager[] { new ClientTrust(false) }, null);

		final DatagramSocket discovery = new DatagramSocket(discoveryPort);
		open.add(discovery);
		final ServerSocket anymote = listen(anymoteContext, port);
		final ServerSocket pairing = listen(pairingContext, port + 1);
		thread(new Task() { public void run() throws Exception { answerDiscovery(discovery); } });
		thread(new Task() { public void run() throws Exception { accept(anymote, false); } });
		thread(new Task() { public void run() throws Exception { accept(pairing, true); } });
	}

	public void stop()
	{
		synchronized (open)
		{
			for (java.io.Closeable c : open)
			{
				try
				{
					c.close();
				}
				catch (IOException e)
				{
				}
			}
			open.clear();
		}
	}

	/** Runs the TV on its own: name, Anymote port and discovery port. */
	public static void main(String[] args) throws Exception
	{
		new GoogleTv(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])).start();
	}

	private interface Task
	{
		void run() throws Exception;
	}

	private void thread(final Task task)
	{
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Exception e)
				{
					// a closed socket ends the task
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private ServerSocket listen(SSLContext context, int listenPort) throws IOException
	{
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
		// TLS 1.2 refuses an unpaired client certificate within the handshake itself.
		server.setEnabledProtocols(new String[] { "TLSv1.2" });
		server.setNeedClientAuth(true);
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort));
		synchronized (open)
		{
			open.add(server);
		}
		return server;
	}

	private void accept(ServerSocket server, final boolean pairing) throws IOException
	{
		while (true)
		{
			final SSLSocket socket = (SSLSocket) server.accept();
			synchronized (open)
			{
				open.add(socket);
			}
			thread(new Task()
			{
				public void run() throws Exception
				{
					try
					{
						if (pairing)
							pair(socket);
						else
							serve(socket);
					}
					finally
					{
						socket.close();
					}
				}
			});
		}
	}

	/** "discover _anymote._tcp <port>" gets "_anymote._tcp <name> <anymote port>" back on that port. */
	private void answerDiscovery(DatagramSocket socket) throws IOException
	{
		byte[] buffer = new byte[256];
		while (true)
		{
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket.receive(packet);
			String request = new String(packet.getData(), 0, packet.getLength()).trim();
			String[] words = request.split("\\s+");
			if (!packet.getAddress().isLoopbackAddress() || words.length != 3 || !words[0].equals("discover") || !words[1].equals("_anymote._tcp"))
				continue;
			discoveries.add(request);
			byte[] reply = String.format("_anymote._tcp %s %d", name, port).getBytes();
			socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), Integer.parseInt(words[2])));
		}
	}

	/** Decodes varint-delimited RemoteMessages; a fling is answered with a FlingResult. */
	private void serve(SSLSocket socket) throws IOException
	{
		RemoteMessage message;
		while ((message = RemoteMessage.parseDelimitedFrom(socket.getInputStream())) != null)
		{
			RequestMessage request = message.getRequestMessage();
			if (request.hasKeyEventMessage())
				keys.add(request.getKeyEventMessage().getAction() + " " + request.getKeyEventMessage().getKeycode());
			else if (request.hasMouseEventMessage())
				mouseMoves.add(request.getMouseEventMessage().getXDelta() + "," + request.getMouseEventMessage().getYDelta());
			else if (request.hasFlingMessage())
			{
				flings.add(request.getFlingMessage().getUri());
				RemoteMessage.newBuilder().setResponseMessage(ResponseMessage.newBuilder().setFlingResultMessage(
						FlingResult.newBuilder().setResult(FlingResult.Result.SUCCESS))).build().writeDelimitedTo(socket.getOutputStream());
			}
		}
	}

	/**
	 * The pairing exchange: request/ack, options, configuration/ack (the TV then shows its code),
	 * secret/ack. Each PoloMessage follows a 4-byte big-endian length.
	 */
	private void pair(SSLSocket socket) throws Exception
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
		X509Certificate server = (X509Certificate) socket.getSession().getLocalCertificates()[0];
		byte[] alpha = null;
		while (true)
		{
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			PoloMessage message = PoloMessage.parseFrom(bytes);
			switch (message.getType())
			{
			case MESSAGE_TYPE_PAIRING_REQUEST:
				send(out, MessageType.MESSAGE_TYPE_PAIRING_REQUEST_ACK, Status.STATUS_OK, PairingRequestAck.newBuilder().setServerName(name).build());
				break;
			case MESSAGE_TYPE_OPTIONS:
				DeviceOptions.Encoding hex = DeviceOptions.Encoding.newBuilder().setType(EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(4).build();
				send(out, MessageType.MESSAGE_TYPE_OPTIONS, Status.STATUS_OK, DeviceOptions.newBuilder().addOutputEncodings(hex)
						.setPreferredRole(DeviceOptions.RoleType.ROLE_TYPE_INPUT).build());
				break;
			case MESSAGE_TYPE_CONFIGURATION:
				DeviceOptions.Encoding encoding = DeviceConfiguration.parseFrom(message.getPayload()).getEncoding();
				if (encoding.getType() != EncodingType.ENCODING_TYPE_HEXADECIMAL || encoding.getSymbolLength() != 4)
				{
					send(out, MessageType.MESSAGE_TYPE_CONFIGURATION_ACK, Status.STATUS_BAD_CONFIGURATION, DeviceConfigurationAck.getDefaultInstance());
					return;
				}
				byte[] nonce = new byte[1];
				new SecureRandom().nextBytes(nonce);
				alpha = alpha(client, server, nonce);
				code = String.format("%02X%02X", alpha[0], nonce[0]);
				System.out.println("Anymote TV " + name + " shows pairing code " + code);
				send(out, MessageType.MESSAGE_TYPE_CONFIGURATION_ACK, Status.STATUS_OK, DeviceConfigurationAck.getDefaultInstance());
				break;
			case MESSAGE_TYPE_SECRET:
				boolean match = alpha != null && Arrays.equals(alpha, Secret.parseFrom(message.getPayload()).getSecret().toByteArray());
				code = null;
				if (match)
					pairedKeys.add(((RSAPublicKey) client.getPublicKey()).getModulus());
				send(out, MessageType.MESSAGE_TYPE_SECRET_ACK, match ? Status.STATUS_OK : Status.STATUS_BAD_SECRET,
						SecretAck.newBuilder().setSecret(ByteString.copyFrom(alpha == null ? new byte[0] : alpha)).build());
				return;
			default:
				send(out, message.getType(), Status.STATUS_ERROR, DeviceConfigurationAck.getDefaultInstance());
				return;
			}
		}
	}

	private static void send(DataOutputStream out, MessageType type, Status status, MessageLite payload) throws IOException
	{
		byte[] bytes = PoloMessage.newBuilder().setType(type).setStatus(status).setPayload(payload.toByteString()).build().toByteArray();
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/**
	 * SHA-256 over the first and then the second certificate's RSA modulus and exponent, then the
	 * nonce: the TV hashes the client's first, the DISH receiver stand-in its own.
	 */
	public static byte[] alpha(X509Certificate client, X509Certificate server, byte[] nonce) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (X509Certificate certificate : new X509Certificate[] { client, server })
		{
			RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
			digest.update(unsigned(key.getModulus()));
			digest.update(unsigned(key.getPublicExponent()));
		}
		digest.update(nonce);
		return digest.digest();
	}

	private static byte[] unsigned(BigInteger value)
	{
		byte[] bytes = value.toByteArray();
		int start = 0;
		while (start < bytes.length && bytes[start] == 0)
			start++;
		return Arrays.copyOfRange(bytes, start, bytes.length);
	}

	/** On the Anymote port only paired client keys pass; the pairing port takes any client. */
	private class ClientTrust implements X509TrustManager
	{
		private final boolean pairedOnly;

		ClientTrust(boolean pairedOnly)
		{
			this.pairedOnly = pairedOnly;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
			if (pairedOnly && !pairedKeys.contains(((RSAPublicKey) chain[0].getPublicKey()).getModulus()))
				throw new CertificateException("client not paired");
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
