package com.talralin.remote.anymote.pairing;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.anymote.AnymotePairingException;
import com.talralin.remote.dish.pairing.PairingHelpers;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceConfiguration;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.Encoding;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.EncodingType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.RoleType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PairingRequest;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.MessageType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.Status;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.Secret;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.EventListener;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Pairs the remote with a Google TV: a TLS session on the Anymote port + 1 carrying PoloMessages,
 * each after a 4-byte big-endian length. The TV shows a hexadecimal code, which the user enters
 * through setSecret.
 */
public class DevicePairer
{
	private static final String LOG_TAG = DevicePairer.class.getName();
	private static final int SYMBOL_LENGTH = 4;

	private NetworkDevice remote;
	private Listener listener;
	private SSLSocket socket;
	private DataInputStream input;
	private OutputStream output;

	public interface Listener extends EventListener
	{
		void onPaired();
	}

	public DevicePairer(NetworkDevice remote, Listener listener)
	{
		this.remote = remote;
		this.listener = listener;
	}

	/**
	 * Runs the exchange up to the configuration, after which the TV shows its code; then asks the
	 * device's listener for the secret.
	 */
	public void pair() throws IOException, GeneralSecurityException, AnymotePairingException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(remote.getKeyManager().getKeyManagers(), remote.getKeyManager().getTrustManagers(), null);
		Logger.Log.v(LOG_TAG, "pairing with %s:%d", remote.address(), remote.port() + 1);
		socket = (SSLSocket) context.getSocketFactory().createSocket(remote.address(), remote.port() + 1);
		socket.startHandshake();
		input = new DataInputStream(socket.getInputStream());
		output = socket.getOutputStream();

		Encoding encoding = Encoding.newBuilder().setType(EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(SYMBOL_LENGTH).build();
		exchange(MessageType.MESSAGE_TYPE_PAIRING_REQUEST, PairingRequest.newBuilder().setServiceName("AnyMote").build(),
				MessageType.MESSAGE_TYPE_PAIRING_REQUEST_ACK);
		exchange(MessageType.MESSAGE_TYPE_OPTIONS, DeviceOptions.newBuilder().addInputEncodings(encoding)
				.setPreferredRole(RoleType.ROLE_TYPE_INPUT).build(), MessageType.MESSAGE_TYPE_OPTIONS);
		exchange(MessageType.MESSAGE_TYPE_CONFIGURATION, DeviceConfiguration.newBuilder().setEncoding(encoding)
				.setClientRole(RoleType.ROLE_TYPE_INPUT).build(), MessageType.MESSAGE_TYPE_CONFIGURATION_ACK);

		remote.getListener().secretRequired(remote);
	}

	/**
	 * Checks the code against both certificates, sends the secret, and once the TV acknowledges it
	 * stores and saves the TV's certificate. A code that does not match is refused before
	 * anything is sent.
	 */
	public void setSecret(String secret) throws Exception
	{
		byte[] code;
		try
		{
			code = PairingHelpers.hexStringToBytes(secret);
			PairingHelpers.extractNonce(code);
		}
		catch (IllegalArgumentException e)
		{
			// A code that can't be read (empty, odd length, not hex, under two bytes) does not match either.
			code = null;
		}
		Certificate local = socket.getSession().getLocalCertificates()[0];
		Certificate peer = socket.getSession().getPeerCertificates()[0];
		if (code == null || !PairingHelpers.checkGamma(code, local, peer))
		{
			Logger.Log.e(LOG_TAG, "code %s does not match the pairing certificates", secret);
			throw new AnymotePairingException();
		}

		byte[] alpha = PairingHelpers.getAlpha(PairingHelpers.extractNonce(code), local, peer);
		exchange(MessageType.MESSAGE_TYPE_SECRET, Secret.newBuilder().setSecret(ByteString.copyFrom(alpha)).build(),
				MessageType.MESSAGE_TYPE_SECRET_ACK);
		socket.close();

		remote.getKeyManager().addCertificate(remote.getKeyStoreName(), peer);
		remote.getKeyManager().save();
		listener.onPaired();
	}

	/** Ends a pairing session that is still waiting for its code. */
	public void close() throws IOException
	{
		if (socket != null)
			socket.close();
	}

	private PoloMessage exchange(MessageType type, MessageLite message, MessageType expected) throws IOException, AnymotePairingException
	{
		byte[] bytes = PoloMessage.newBuilder().setType(type).setStatus(Status.STATUS_OK).setPayload(message.toByteString()).build().toByteArray();
		output.write(PairingHelpers.intToBigEndianIntBytes(bytes.length));
		output.write(bytes);
		output.flush();

		byte[] length = new byte[4];
		input.readFully(length);
		byte[] reply = new byte[(int) PairingHelpers.BigEndianBytesToLong(length)];
		input.readFully(reply);
		PoloMessage answer = PoloMessage.parseFrom(reply);
		if (answer.getStatus() != Status.STATUS_OK || answer.getType() != expected)
		{
			Logger.Log.e(LOG_TAG, "pairing refused: %s %s after %s", answer.getType(), answer.getStatus(), type);
			socket.close();
			throw new AnymotePairingException();
		}
		return answer;
	}
}
