/*
 * Runs a TLS server socket that accepts a single client and drives the pairing message exchange
 * with it on its own thread. StartListening creates the listening socket from the remote device's
 * key manager, requires client authentication and then starts the thread. run accepts one
 * connection, stores its streams and calls processNextMessage in a loop until it returns false. A
 * pairing request is answered with a name acknowledgement, options with a fixed hexadecimal
 * encoding offer, and configuration with an acknowledgement before the listener is asked for the
 * secret. Failures go to the remote device's listener, and the listening socket is closed once
 * that one exchange ends.
 */
package com.talralin.remote.dish.pairing;

import com.talralin.remote.KeyManagerWrapper;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.pairing.exceptions.PairingException;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceConfigurationAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.Encoding;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.EncodingType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.RoleType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PairingRequestAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.MessageType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

public class PairingServer extends Thread {
	
	private static String LOG_TAG = PairingServer.class.getName();

	/**
	 * Symbol length used in the single encoding offered for both input and output in reply to an
	 * options message.
	 */
	private static final int DEFAULT_ENCODING_SYMBOL_LENGTH = 4;

	/**
	 * Streams of the accepted client socket; they stay null until waitForClientConnect accepts a
	 * connection, and stopServer closes them.
	 */
	private InputStream clientInputStream;
	private OutputStream clientOutputStream;
	
	/**
	 * Port requested when the listening socket is created; getLocalPort reports the port actually
	 * bound, which differs when this is 0.
	 */
	private int port;
	private SSLSocket clientSocket;
	private SSLServerSocket socket;

	private Pairer pairer;
	private NetworkDevice remote;

	public PairingServer(Pairer pairer, int port,NetworkDevice remote)
	{
		this.port = port;
		this.pairer = pairer;
		this.remote = remote;

	}

	/**
	 * Call once, before the thread runs. The default certificate is created before the key
	 * managers are read so the server has a key to present. On release "3.1" the key managers are
	 * wrapped in KeyManagerWrapper and the KeyStore overload is used with a backlog of 1.
	 * Otherwise the RemoteKeyManager overload is used with a backlog of 0.
	 */
	public void StartListening() throws IOException, SecurityException,
			GeneralSecurityException 
	{			
		if(android.os.Build.VERSION.RELEASE.equals("3.1"))
		{
			remote.getKeyManager().createDefaultCertificate();
			KeyManager[] base = null;
			base = remote.getKeyManager().getKeyManagers();
			KeyManagerWrapper[] wrapped = new KeyManagerWrapper[base.length];
			
			for (int i = 0; i < base.length; i++) {
				wrapped[i] = new KeyManagerWrapper((X509KeyManager)base[i]);
			}
			
			SSLServerSocketFactory factory = SSLServerSocketFactoryWrapper.CreateWithFakeTrustManager(wrapped,remote.getKeyManager().getKeyStore());
			this.setSocket((SSLServerSocket) factory.createServerSocket(this.getPort(),1));
		}
		else
		{
			remote.getKeyManager().createDefaultCertificate();
			KeyManager[] base = remote.getKeyManager().getKeyManagers();

			SSLServerSocketFactory factory = SSLServerSocketFactoryWrapper.CreateWithFakeTrustManager(base,remote.getKeyManager());			
			this.setSocket((SSLServerSocket) factory.createServerSocket(this.getPort(),0));

		}

		this.getSocket().setNeedClientAuth(true); // Do not start communication w/o authentication
		this.getSocket().setUseClientMode(false); // This is the server
		// start comes last so that run never sees a null socket; as with any Thread, a second call
		// throws IllegalThreadStateException.
		this.start();
	}

	public void run()
	{				
		Logger.Log.v(LOG_TAG,"PairingServer has started running...");
		waitForClientConnect();
	}

	public void saveCertificates() throws SSLPeerUnverifiedException,
	KeyStoreException, NoSuchAlgorithmException, CertificateException,
	IOException {
	}	

	/**
	 * Needs the client socket set by waitForClientConnect; the first local certificate is the one
	 * this server presented in the handshake.
	 */
	public Certificate getLocalCertificate()
	{
		SSLSession session = this.getClientSocket().getSession();
		Certificate[] certificates = session.getLocalCertificates();
		Certificate cert = certificates[0];
		return cert;
	}

	/**
	 * The peer certificate is taken to be the first key store entry, in alias enumeration order,
	 * whose hashCode differs from the local certificate's. With an empty store, or one holding
	 * only the local certificate, this throws CertificateException.
	 */
	public Certificate getPeerCertificate() throws KeyStoreException,
	NoSuchAlgorithmException, CertificateException,
	IOException {
	
		int certificate_hash = this.getLocalCertificate().hashCode();
		Enumeration<String> alias_enum = remote.getKeyManager().getKeyStore().aliases();
		while(alias_enum.hasMoreElements())
		{
			String alias = alias_enum.nextElement();
			Certificate cert = remote.getKeyManager().getKeyStore().getCertificate(alias);
			if(cert.hashCode() != certificate_hash)
				return cert;
		}

		throw new CertificateException("No Peer Certificate Found");

	}	

	public InputStream getClientInputStream() {
		return clientInputStream;
	}

	private void setInputStream(InputStream inputStream2) {
		clientInputStream = inputStream2;
	}

	public OutputStream getClientOutputStream() {
		return clientOutputStream;
	}

	private void setOutputStream(OutputStream outputStream2) {
		clientOutputStream = outputStream2;
	}

	private void setClientSocket(SSLSocket clientSocket2) {
		clientSocket = clientSocket2;
	}

	private SSLSocket getClientSocket() {
		return clientSocket;
	}
	
	/**
	 * Blocks in accept for exactly one connection. Any exception from accept, from reading the
	 * streams or from processNextMessage is logged and passed to the listener's onError.
	 */
	private void waitForClientConnect() {		
		try {			
			Logger.Log.v(LOG_TAG,"Starting pairing server on port: %d",this.getLocalPort());
			SSLSocket directClientSocket = (SSLSocket) this.getSocket()
													   .accept();
			Logger.Log.v(LOG_TAG,"New client connected from: %s",directClientSocket.getRemoteSocketAddress());
			this.setClientSocket(directClientSocket);
			this.setInputStream(directClientSocket.getInputStream());
			this.setOutputStream(directClientSocket.getOutputStream());
			boolean success = true;
			// The loop ends when a configuration message hands over to the secret step, when a
			// secret ack is not STATUS_OK, or when processing a message fails.
			while(success)
			{
				success = processNextMessage();
			}

		} catch (Exception ioe) {
			Logger.Log.v(LOG_TAG,"Failed to wait for client to connect: %s", ioe);
			remote.getListener().onError(remote, ioe);
		} finally {
			// Only one receiver pairs through this server, so it stops listening once that ends.
			try {
				if (getSocket() != null)
					getSocket().close();
			} catch (IOException ioe) {
				// Do nothing
			}
		}
	}

	/**
	 * Reads one message and answers it; true means keep reading. A message type without a case
	 * gets no reply but still returns true. On any exception the error is reported, stopServer
	 * closes the client side, and false ends the loop.
	 */
	public boolean processNextMessage() throws Exception
	{
		MessageType type = MessageType.MESSAGE_TYPE_UNKNOWN;

		try{
			PoloMessage msg = MessageReader.ParseMessage(this.getClientInputStream());

			type = msg.getType();

			Logger.Log.v(LOG_TAG,"Parsed Message %s",type);

			switch (type){

			case MESSAGE_TYPE_PAIRING_REQUEST:

				// The server name joins the build's device and model fields with a hyphen, e.g.
				// device "a" and model "b" give "a-b".
				MessageWriter.WriteMessage(this.getClientOutputStream(),
						PairingRequestAck.newBuilder()
						.setServerName(String.format("%s-%s",android.os.Build.DEVICE,android.os.Build.MODEL))
						.setProtoVersion(1)
						.build());

				break;

			case MESSAGE_TYPE_OPTIONS:

				// The peer's options are parsed only for logging; the reply is the same fixed
				// offer whatever the peer sent.
				DeviceOptions peerOptions = DeviceOptions.parseFrom(msg.getPayload());
				
				Logger.Log.v("OptionsMessage=%s",peerOptions.toString());

				Encoding encoding = Encoding.newBuilder()
				.setType(EncodingType.ENCODING_TYPE_HEXADECIMAL)
				.setSymbolLength(DEFAULT_ENCODING_SYMBOL_LENGTH)
				.build();

				MessageWriter.WriteMessage(this.getClientOutputStream(),
						DeviceOptions.newBuilder()
						.setPreferredRole(RoleType.ROLE_TYPE_OUTPUT)
						.addInputEncodings(encoding)
						.addOutputEncodings(encoding)
						.build());

				break;

			case MESSAGE_TYPE_CONFIGURATION:

				// After this acknowledgement the loop ends without calling stopServer, so the
				// client socket stays open; only the listening socket is closed by
				// waitForClientConnect.
				MessageWriter.WriteMessage(this.getClientOutputStream(),
						DeviceConfigurationAck.newBuilder().build());

				Logger.Log.v(LOG_TAG,"Waiting for secret.  Exiting pairing server.");

				remote.getListener().secretRequired(remote);

				return false;
			case MESSAGE_TYPE_SECRET_ACK:

				// STATUS_OK returns true and keeps the loop reading; any other status reports a
				// PairingException and returns false.
				if (Status.STATUS_OK != msg.getStatus())
					remote.getListener().onError(remote,new PairingException("Unable to validate secret with the Dish box"));

				return Status.STATUS_OK == msg.getStatus();
			}

			clientOutputStream.flush();

		} catch (Exception ioe) {
			Logger.Log.v(LOG_TAG,"Failed to Process Message: %s", ioe);
			remote.getListener().onError(remote,ioe);
			stopServer();
			return false;
		}
		return true;
	}
	
	/**
	 * Each close is attempted on its own, and its failure is ignored so the others still run. The
	 * null checks let this run before any client has connected. The listening socket is not closed
	 * here.
	 */
	public void stopServer()
	{
		try {
			if (getClientInputStream() != null)
				getClientInputStream().close();
		} catch (IOException ioe) {
			// Do nothing
		}

		try {
			if (getClientOutputStream() != null)
				getClientOutputStream().close();

		} catch (IOException ioe) {
			// Do nothing
		}

		try {
			if (getClientSocket() != null)
				getClientSocket().close();
		} catch (IOException ioe) {
			// Do nothing
		}

		Logger.Log.v(LOG_TAG,"PairingServer has stopped");
	}

	/**
	 * These accessors read the listening socket, which is null until StartListening has run.
	 */
	public boolean isServerBound() {
		return this.getSocket().isBound();
	}

	private void setSocket(SSLServerSocket socket) {
		this.socket = socket;
	}

	private SSLServerSocket getSocket() {
		return socket;
	}
	
	private int getPort() {
		return port;
	}
		
	public int getLocalPort()
	{
		return this.getSocket().getLocalPort();
	}
	/**
	 * Returns InetAddress.toString of the address the listening socket is bound to, in the form
	 * "hostname/literal".
	 */
	public String getLocalAddress()
	{
		return this.getSocket().getInetAddress().toString();
	}
}
