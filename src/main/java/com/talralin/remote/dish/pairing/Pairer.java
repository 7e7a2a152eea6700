package com.talralin.remote.dish.pairing;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.pairing.exceptions.PairingException;
import com.talralin.remote.dish.pairing.messages.ConnectionRequest;
import com.talralin.remote.dish.protobuf.DishRemoteProtos;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.EventListener;

public class Pairer {
    // Set to 0 so that we use an ephemeral port
    private final static int SERVER_LISTEN_PORT = 0;

    // The log tag for Android logging
    private static String LOG_TAG = Pairer.class.getName();

    private NetworkDevice remote;

    private PairingServer pairingServer;

    private Listener listener;

    public Pairer(NetworkDevice remote, final Listener listener) {
        this.remote = remote;
        this.listener = listener;
    }

    public void pair() throws IOException, SecurityException, GeneralSecurityException {
        // First start the local pairing server which handles
        //  all communication with the remote.

        pairingServer = new PairingServer(this, SERVER_LISTEN_PORT, remote);
        // After this, pair() polls every 100 ms, with no timeout, until the server thread is
        // RUNNABLE and bound.
        pairingServer.StartListening();

        // Wait for the server to start up
        while (pairingServer.getState() != Thread.State.RUNNABLE || !pairingServer.isServerBound()) {
            // An interrupt does not leave the wait loop. It is reported to the remote's listener
            // and polling continues.
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                Logger.Log.v(LOG_TAG, "Exception waiting for pairing server to start: %s", ie);
                remote.getListener().onError(remote, ie);
            }
        }

        // Now that the PairingServer is started up we need to connect to the remote device
        ConnectionRequest req = new ConnectionRequest(pairingServer.getLocalPort(), pairingServer.getLocalAddress(), remote);

        try {
            // The request is retried every 500 ms, with no limit, until it returns OK. STAND_BY is
            // reported to the listener on each attempt, and other statuses are only logged. An
            // interrupt ends pair() silently, without reaching the OK step.
            while (true) {
                PairingStatus requestStatus = req.Send();

                if (requestStatus == PairingStatus.STAND_BY) {
                    Logger.Log.v(LOG_TAG, "Device is in standy mode.  Needs to be active in order to pair");
                    remote.getListener().onError(remote, new PairingException("Dish device %s is in standby mode.  The device must be turned on in order to continue", remote.getDevice().getName()));
                } else if (requestStatus == PairingStatus.OK) {
                    // Break out of the loop to continue with the next pairing step
                    break;
                }

                // The request didn't succeed so deal with it
                Logger.Log.v(LOG_TAG, "Failed ConnectionRequest: %s", requestStatus);
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
    }

    // Callback to process a polo message
    public void ProcessPoloMesage(DishRemoteProtos.PoloMessage msg) {
        // Incoming polo messages are only logged here.
        Logger.Log.v(LOG_TAG, "Pairer callback to process PoloMessage with Type=%s and Status=%s", msg.getType(), msg.getStatus());
    }

    /**
     * Certificates are saved before the listener is told that pairing finished.
     */
    private void finishPairing() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
        pairingServer.saveCertificates();
        listener.onFinishedPairing();
    }

    // Submits a secret to the Pairer
    public void setSecret(String secret) throws Exception {
        // Get the certificates from the ssl connection 
        //  to the client and to the server so that we 
        //  can calculate alpha from them
        ByteString alpha = getCalculatedSecret(secret);

        // Send off the secret protobuf
        MessageWriter.WriteMessage(pairingServer.getClientOutputStream(), DishRemoteProtos.Secret.newBuilder().setSecret(alpha).build());
        // The flush pushes the Secret to the remote before processNextMessage blocks for the
        // reply.
        pairingServer.getClientOutputStream().flush();

        // Wait on the next message from the server before finishing; pairing finishes only when
        // the receiver accepted the secret.
        if (pairingServer.processNextMessage()) {
            finishPairing();
        }
    }

    private ByteString getCalculatedSecret(String secret) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        // hexStringToBytes throws IllegalArgumentException on null, empty or odd-length input.
        byte[] secretBytes = PairingHelpers.hexStringToBytes(secret);

        // Verify the gamma and nonce before you go off
        //  to figure out what the alpha is
        if (!PairingHelpers.checkGamma(secretBytes, pairingServer.getPeerCertificate(), pairingServer.getLocalCertificate())) {
            Logger.Log.v(LOG_TAG, "Failed Gamma check for secret");
            throw new IllegalArgumentException("Secret does not match the pairing certificates");
        }
        // The peer certificate is passed as client and the local one as server, here and in
        // checkGamma. Swapping them changes the hash.
        byte[] nonceBytes = PairingHelpers.extractNonce(secretBytes);
        byte[] alphaBytes = PairingHelpers.getAlpha(nonceBytes, pairingServer.getPeerCertificate(), pairingServer.getLocalCertificate());
        ByteString alpha = ByteString.copyFrom(alphaBytes);
        return alpha;
    }

    public interface Listener extends EventListener {
        void onFinishedPairing();
    }
}
