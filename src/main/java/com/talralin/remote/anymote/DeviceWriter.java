/*
 * Sends requests to a device by wrapping one payload inside a RequestMessage, then inside a
 * RemoteMessage, and writing it with a varint length prefix. This is the framing DeviceListener
 * reads back with parseDelimitedFrom. SendMessage picks the RequestMessage field from the
 * payload's runtime type and hands the built request to SendRequestMessage. SendRequestMessage
 * does the outer wrapping and writes to the stream given to the constructor.
 */
package com.talralin.remote.anymote;

import com.talralin.remote.Logger;
import com.talralin.remote.dish.pairing.PairingHelpers;
import com.talralin.remote.anymote.protobuf.AnymoteProtos;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.io.OutputStream;

public class DeviceWriter {
    private static String LOG_TAG = DeviceWriter.class.getName();
    private OutputStream outputStream;

    public DeviceWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Accepts only ConnectMessage, KeyEvent, MouseEvent, MouseWheel, Data and Fling payloads; each
     * sets its own field of the request, so one call sends exactly one payload.
     */
    public void SendMessage(GeneratedMessageLite message) throws IOException {
        AnymoteProtos.RequestMessage.Builder requestmessageBuilder = AnymoteProtos.RequestMessage.newBuilder();
        if (message instanceof AnymoteProtos.ConnectMessage) {
            Logger.Log.v(LOG_TAG, "Sending Connect Message");
            AnymoteProtos.ConnectMessage connectMessage = (AnymoteProtos.ConnectMessage)message;
            requestmessageBuilder.setConnectMessage(connectMessage);
        } else if (message instanceof AnymoteProtos.KeyEvent) {
            Logger.Log.v(LOG_TAG, "Sending KeyEvent Message %s", message.toString());
            AnymoteProtos.KeyEvent keyEvent = (AnymoteProtos.KeyEvent)message;
            requestmessageBuilder.setKeyEventMessage(keyEvent);
        } else if (message instanceof AnymoteProtos.MouseEvent) {
            Logger.Log.v(LOG_TAG, "Sending MouseEvent Message");
            AnymoteProtos.MouseEvent mouseEvent = (AnymoteProtos.MouseEvent)message;
            requestmessageBuilder.setMouseEventMessage(mouseEvent);
        } else if (message instanceof AnymoteProtos.MouseWheel) {
            Logger.Log.v(LOG_TAG, "Sending MouseWheel Message");
            AnymoteProtos.MouseWheel mouseWheel = (AnymoteProtos.MouseWheel)message;
            requestmessageBuilder.setMouseWheelMessage(mouseWheel);
        } else if (message instanceof AnymoteProtos.Data) {
            Logger.Log.v(LOG_TAG, "Sending Data Message");
            AnymoteProtos.Data data = (AnymoteProtos.Data)message;
            requestmessageBuilder.setDataMessage(data);
        } else if (message instanceof AnymoteProtos.Fling) {
            AnymoteProtos.Fling flingData = (AnymoteProtos.Fling) message;
            Logger.Log.v(LOG_TAG, "Sending Fling Message %s", flingData.getUri());
            requestmessageBuilder.setFlingMessage(flingData);
        } else {
            // Thrown before anything is written, so an unsupported type leaves the stream
            // untouched.
            throw new IllegalArgumentException("Unknown message type");
        }
        AnymoteProtos.RequestMessage requestMessage = requestmessageBuilder.build();
        SendRequestMessage(requestMessage);
    }

    private void SendRequestMessage(AnymoteProtos.RequestMessage alphaMessage) throws IOException {

        AnymoteProtos.RemoteMessage message = AnymoteProtos.RemoteMessage.newBuilder().setRequestMessage(alphaMessage).build();
        byte []bytes = message.toByteArray();
        PairingHelpers.intToBigEndianIntBytes(bytes.length);
        Logger.Log.v(LOG_TAG, "SendRequestMessage bytes: %d", bytes.length);
        Logger.Log.v(LOG_TAG, "bytes %s to stream %s", bytes.toString(), getOutputStream().toString());
        // writeDelimitedTo puts the serialized size before the body as a varint: a 300-byte
        // message gets the two bytes 0xAC 0x02, while a message under 128 bytes gets a single
        // length byte.
        message.writeDelimitedTo(getOutputStream());
    }

    /**
     * Returns the stream given to the constructor; SendRequestMessage writes through this getter.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
