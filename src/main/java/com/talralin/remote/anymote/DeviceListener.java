/*
 * Runs a polling thread that reads length-delimited RemoteMessage frames from a device's input
 * stream and forwards fling results to the device's listener. The loop checks available() and
 * sleeps 500 ms between checks, so it does not sit in a read while no data is waiting and can
 * notice the interrupt sent by stopListener. Interruption ends the thread quietly; any other
 * exception ends it and is reported through onError.
 */
package com.talralin.remote.anymote;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.anymote.protobuf.AnymoteProtos;

import java.io.InputStream;

public class DeviceListener extends Thread {
    private static String LOG_TAG = DeviceListener.class.getName();
    private InputStream inputStream;
    private NetworkDevice remote;

    public DeviceListener(InputStream inputStream, NetworkDevice remote) {
        this.inputStream = inputStream;
        this.remote = remote;
    }

    public void stopListener() {
        this.interrupt();
    }

    @Override
    public void run() {
        Logger.Log.v(LOG_TAG, "run: starting to listen %s", inputStream);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (inputStream.available() > 0) {
                    Logger.Log.v(LOG_TAG, "there are %d bytes available", inputStream.available());
                    // Returns null when the stream ends before a new frame starts; that case is
                    // handled below like a heartbeat.
                    AnymoteProtos.RemoteMessage remoteMessage = AnymoteProtos.RemoteMessage.parseDelimitedFrom(inputStream);
                    if (remoteMessage != null) {
                        AnymoteProtos.ResponseMessage responseMessage = remoteMessage.getResponseMessage();
                        // getResponseMessage yields an empty default when the frame holds no
                        // response, so all three checks fail and the frame falls to the heartbeat
                        // branch.
                        if (responseMessage.hasDataListMessage()) {
                            // Get DataListMessage
                            Logger.Log.v(LOG_TAG, "Got DataList message from device");
                            responseMessage.getDataListMessage();
                        } else if (responseMessage.hasDataMessage()) {
                            // Get DataMessage
                            Logger.Log.v(LOG_TAG, "Got Data message from device");
                            responseMessage.getDataMessage();
                        } else if (responseMessage.hasFlingResultMessage()) {
                            // Get FlingResultMessage
                            Logger.Log.v(LOG_TAG, "Got FlingResult message from device");
                            AnymoteProtos.FlingResult flingResult = responseMessage.getFlingResultMessage();
                            // The fling result enum is passed to the listener as its numeric wire
                            // value.
                            this.remote.getListener().onFlingResult(this.remote, flingResult.getResult().getNumber());
                        } else {
                            Logger.Log.v(LOG_TAG, "Got empty message from device - treat as heartbeat");
                        }
                    } else {
                        Logger.Log.v(LOG_TAG, "Got null message from device - treat as heartbeat");
                    }
                }
                // An interrupt during this sleep throws InterruptedException straight into the
                // stop handler.
                Thread.sleep(500);
            }
            // Reached when the loop condition saw the interrupt flag; throwing routes this exit
            // through the same handler as an interrupt during sleep.
            throw new InterruptedException();
        } catch (InterruptedException ex) {
            // kill device listener
            Logger.Log.v(LOG_TAG, "Stopping device listener");
        } catch (Exception ex) {
            Logger.Log.v(LOG_TAG, "Exception reading from device: %s", ex);
            if (this.remote.getListener() != null) {
                this.remote.getListener().onError(this.remote, ex);
            }
        }
    }

}
