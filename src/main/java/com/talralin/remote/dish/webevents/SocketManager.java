/*
 * Runs a server socket on a pooled thread that accepts one remote connection at a time, reads
 * messages from it and reports each stage to a Listener. openSocket submits the server task once.
 * ServerThread repeats runSession until mStopped is set: bind once (plain, or SSL requiring a
 * client certificate the remote's key store trusts), publish the port, accept, read until the
 * state becomes DISCONNECTED or a read fails, then close the connection. Caller threads and the
 * server thread share mSocket and mState under this instance's monitor. closeBoxSocket ends a
 * session only by setting DISCONNECTED, which the read loop checks after each message or timeout.
 */
package com.talralin.remote.dish.webevents;

import android.content.ContentResolver;
import android.util.Log;

import com.talralin.remote.KeyManagerWrapper;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.exceptions.DishException;
import com.talralin.remote.dish.pairing.SSLServerSocketFactoryWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

final class SocketManager {

    /**
     * Read timeout of 4000 ms, so a blocked read wakes at least every four seconds to see whether
     * closeBoxSocket has set DISCONNECTED.
     */
    private static final int SOCKET_TIMEOUT = 1000 * 4;
    private static final boolean LOCAL_LOGD = false;
    private static final String LOG_TAG = "SocketManager";
    private static enum State { INITIALIZED, STARTING_SERVER, DISCONNECTED,
        SOCKET_WAITING, SOCKET_CONNECTED }

    private NetworkDevice remote;

    private String mName;
    private Listener mListener;
    private ServerSocket mServerSocket;
    private Socket mSocket;
    private ContentResolver mContentResolver;
    private boolean mEnableSsl;
    private ExecutorService mThreadExecutor;
    /**
     * Set by destroy, or after a failed bind; the ServerThread loop ends once it reads true.
     */
    private boolean mStopped;
    /**
     * Read and written only through the synchronized getState and setState, so callers and the
     * server thread see the same value.
     */
    private State mState;

    SocketManager(String name, ExecutorService pool, ContentResolver resolver,
            boolean enableSSL, NetworkDevice remote) {
        this.remote = remote;

        mName = name;
        mThreadExecutor = pool;
        mContentResolver = resolver;
        mEnableSsl = enableSSL;
        setState(State.INITIALIZED);
        mStopped = false;
    }

    private void debug(String msg) {
        Log.d(LOG_TAG, mName + ": " + msg);
    }

    private void debug(String msg, Throwable tr) {
        Log.d(LOG_TAG, mName + ": " + msg, tr);
    }

    private synchronized void setState(State newState) {
        mState = newState;
    }

    private synchronized State getState() {
        return mState;
    }

    // Starts the listening server if needed; otherwise re-notifies the listener
    // of the current port or connection.
    synchronized void openSocket() {
        if (!isConnected()) {
            // The server socket is kept between sessions, so later calls only report its port
            // again instead of binding a new one.
            if (mServerSocket == null) {
                startServer();
            } else if (mListener != null) {
                mListener.onOpened(mServerSocket.getLocalPort());
            }
        } else {
            mListener.onConnected();
        }
    }

    private void startServer() {
        // Between submitting the task and binding, mServerSocket is still null; this check stops a
        // second openSocket from submitting a duplicate ServerThread.
        if (getState() != State.STARTING_SERVER) {
            setState(State.STARTING_SERVER);
            mThreadExecutor.submit(new ServerThread());
        }
    }

    void destroy() {
        // mStopped is set before closing, so when the closed server socket makes a blocked accept
        // throw, the outer loop sleeps, sees the flag and exits.
        mStopped = true;
        closeBoxSocket();
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error closing server socket.");
            }
        }
        mServerSocket = null;
        // shutdown refuses new tasks but does not interrupt a running ServerThread.
        mThreadExecutor.shutdown();
    }

    private ServerSocket getServerSocket()  throws GeneralSecurityException, IOException {
        ServerSocket sock;
        if (!mEnableSsl) sock = getPlainServerSocket();
        else sock = getSslServerSocket();
        return sock;
    }

    private ServerSocket getPlainServerSocket() throws IOException {
        ServerSocket sock = new ServerSocket();
        // Binding to null picks an ephemeral port on any local address.
        sock.bind(null);
        return sock;
    }

    private ServerSocket getSslServerSocket() throws GeneralSecurityException, IOException {

        try {
            KeyManager[] managers = remote.getKeyManager().getKeyManagers();

            KeyManagerWrapper[] newManagers = new KeyManagerWrapper[managers.length];

            // Each manager is cast to X509KeyManager; a manager of another type throws, which the
            // catch below handles.
            for (int i = 0; i < managers.length; i++)
                newManagers[i] = new KeyManagerWrapper((X509KeyManager)managers[i]);


            // Only a receiver whose certificate was stored when it paired is let in.
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(remote.getKeyManager().getKeyStore());
            SSLServerSocketFactory factory = new SSLServerSocketFactoryWrapper(newManagers, trust.getTrustManagers());

            SSLServerSocket sock =
                    (SSLServerSocket)factory.createServerSocket(0, 0);

            sock.setUseClientMode(false);
            // The handshake fails unless the client presents a certificate that the key store
            // trusts.
            sock.setNeedClientAuth(true);

            return sock;
        }

        catch (Exception e){
            Logger.Log.e(LOG_TAG, "Failed to create server socket for webevents: %s", e);
            // Errors go to the remote's listener and null is returned; runSession then reports to
            // this manager's listener and stops the server thread.
            remote.getListener().onError(remote, e);
        }

        return null;
    }

    /**
     * Does not close mSocket; the read loop sees DISCONNECTED within one timeout and closes it
     * itself.
     */
    public synchronized void closeBoxSocket() {
        if (mListener != null) {
            mListener.onClosing();
        }
        setState(State.DISCONNECTED);
    }

    interface Listener {
        void onOpened(int port);
        void onConnected();
        void onClosing();
        void onClosed();
        void onReceiveMessage(EchoWebEventsMessage info);
        void onError(Exception error);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
    }

    /**
     * True from startServer until accept returns a connection.
     */
    boolean isConnecting() {
        State state = getState();
        return state == State.STARTING_SERVER ||
                state == State.SOCKET_WAITING;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        // mSocket is null between sessions, so callers should check isConnected first.
        return mSocket.getOutputStream();
    }

    public synchronized InputStream getInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    private class ServerThread implements Runnable {

        @Override
        public void run() {

            debug("Starting ServerThread");

            // One session per pass; after success or failure closeBoxSocket sends onClosing and
            // resets the state.
            while(!mStopped) {
                try {
                    runSession();
                } catch (Exception e) {
                    // Sleep a moment before retrying after a failure.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                closeBoxSocket();
            }
        }

        private void runSession() throws IOException, GeneralSecurityException {

            // Created only on the first session; later sessions accept on the same socket.
            if (mServerSocket == null)
                mServerSocket = getServerSocket();

            if (mServerSocket != null) {
                setState(State.SOCKET_WAITING);

                // The port is reported before accept blocks, so the peer can be told where to
                // connect.
                mListener.onOpened(mServerSocket.getLocalPort());

                // Waits until remote connects.
                Socket sock = mServerSocket.accept();

                // Assigned under the lock so isConnected and the stream getters on other threads
                // see a whole socket.
                synchronized(SocketManager.this) {
                    mSocket = sock;
                    mSocket.setSoTimeout(SOCKET_TIMEOUT);
                }
                InputStream in = sock.getInputStream();

                setState(State.SOCKET_CONNECTED);
                debug("Remote connected: " + mSocket.getRemoteSocketAddress());

                mListener.onConnected();

                // Ends when closeBoxSocket sets DISCONNECTED or when a read throws an IOException
                // other than a timeout.
                while(getState() != State.DISCONNECTED) {
                    try {
                        EchoWebEventsMessage msg = EchoWebEventsMessage.fromInputStream(in);
                        if (mListener != null) mListener.onReceiveMessage(msg);
                    } catch (SocketTimeoutException e) {
                        // A timeout only means no data arrived in four seconds; the loop checks
                        // the state again.
                        continue;
                    }
                    catch (IOException e){

                       break;
                    }
                }
                synchronized(SocketManager.this)
                {
                    mSocket.close();
                    mSocket = null;
                }
                setState(State.DISCONNECTED);
                if (mListener != null) mListener.onClosed();
            }
            else {
                mListener.onError(new DishException("Failed to create server socket."));
                // Stops the outer loop, which would otherwise retry with no server socket every
                // 500 ms.
                mStopped = true;
            }
        }
    }
}
