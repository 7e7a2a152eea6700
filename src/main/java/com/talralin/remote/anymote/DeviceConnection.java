/*
 * Opens a mutually authenticated TLS client socket to a NetworkDevice and exposes its streams.
 * connect builds an SSLContext from the device's key manager, connects with a ten-second timeout
 * and runs the handshake. When the handshake finishes, handshakeCompleted tells the Listener that
 * the link is authenticated. getInputStream and getOutputStream return null until connect has
 * created the socket and again after close, so callers must connect first.
 */
package com.talralin.remote.anymote;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.EventListener;
import java.util.Observable;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class DeviceConnection extends Observable
        implements HandshakeCompletedListener {
    private static String LOG_TAG = DeviceConnection.class.getName();
    /**
     * Connect timeout in milliseconds: 10 * 1000 = 10000, passed to socket.connect.
     */
    private static int SOCKET_TIMEOUT = 10 * 1000; // 10 seconds
    private SSLSocket socket;
    private NetworkDevice remote;
    private Listener listener;

    public interface Listener extends EventListener {
        void onAuthenticated();
    }

    /**
     * The listener is called without a null check from handshakeCompleted, so it must be non-null
     * before connect runs.
     */
    public DeviceConnection(NetworkDevice device, Listener listener) {
        this.remote = device;
        this.listener = listener;
    }

    public void connect() throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            SecurityException, SignatureException, KeyStoreException,
            CertificateException, IOException,
            KeyManagementException, UnrecoverableKeyException {
        Logger.Log.v(LOG_TAG, "connect");
        SSLContext context = SSLContext.getInstance("TLS");
        Logger.Log.v(LOG_TAG, "using keyManager %s for Anymote connect", remote.getKeyManager());
        TrustManager[] trustManagers = remote.getKeyManager().getTrustManagers();
        KeyManager[] keyManagers = remote.getKeyManager().getKeyManagers();
        // Both arrays come from the device's key manager; the null argument makes the context use
        // the platform's default SecureRandom.
        context.init(keyManagers, trustManagers , null);
        socket = (SSLSocket) context.getSocketFactory().createSocket();
        socket.setNeedClientAuth(true);
        socket.setUseClientMode(true);
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        // Registering before startHandshake ensures the callback fires for this first handshake.
        socket.addHandshakeCompletedListener(this);
        String address = remote.address();
        int port = remote.port();
        Logger.Log.v(LOG_TAG, "connect using address:%s port:%d", address, port);
        InetSocketAddress addr = new InetSocketAddress(address, port);
        // Throws an IOException if no TCP connection is made within SOCKET_TIMEOUT.
        socket.connect(addr, SOCKET_TIMEOUT);
        // Blocks until the TLS handshake finishes; a rejected certificate surfaces here as an
        // IOException, and onAuthenticated is then not called.
        socket.startHandshake();
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        Logger.Log.v(LOG_TAG, "SSL Handshake completed: %s", event.toString());
        listener.onAuthenticated();
    }

    public InputStream getInputStream() throws IOException {
        if (socket != null) {
            return socket.getInputStream();
        } else {
            return null;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (socket != null) {
            return socket.getOutputStream();
        } else {
            return null;
        }
    }

    public void close() {
        Logger.Log.v(LOG_TAG, "close");
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Clearing the field makes a second close do nothing and makes the stream getters
            // return null; an IOException from close is ignored so the field is still cleared.
            socket = null;
        }
    }
}
