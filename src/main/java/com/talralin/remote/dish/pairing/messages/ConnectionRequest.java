/*
 * Builds a SOAP Connection_Request envelope that describes this device and posts it over HTTP to
 * the pairing control path of a remote network device. It then turns the HTTP status into a
 * PairingStatus. Send drives the whole flow. It moves the remote device URL onto the pairing path,
 * asks getConnectionRequestMessage for the XML bytes, hands them to postSoapMessage, then drains
 * the reply body for logging before mapping the status code. The local port given to the
 * constructor is the only caller-supplied value that reaches the message. The hardware fields are
 * read from the platform Build constants when the object is created.
 */
package com.talralin.remote.dish.pairing.messages;

import android.net.Uri;
import android.os.Build;
import android.util.Xml;

import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.dish.pairing.PairingStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlSerializer;

public class ConnectionRequest {
    private static String LOG_TAG = ConnectionRequest.class.getName();
    private static final String PAIRING_SOAPACTION = "\"urn:schemas-echostar-com:service:EchoPairing:1#Connection_Request\"";
    private static final String NAMESPACE_WEB_EVENTS = "urn:schemas-echostar-com:service:EchoWebEvents:1";
    private static final String NAMESPACE_PAIRING = "urn:schemas-echostar-com:service:EchoPairing:1";
    private static final String NAMESPACE_CAPTION = "urn:schemas-echostar-com:service:EchoCaption:1";
    private static final String NAMESPACE_SYSTEM_INFORMATION = "urn:schemas-echostar-com:service:EchoSTB:1";
    private static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String NAMESPACE_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * Used for both the connect timeout and the socket read timeout, so a silent device makes Send
     * fail after about ten seconds in either phase.
     */
    private static final int PAIRING_REQUEST_TIMEOUT_MS = 10000;
    /**
     * Always sent as the Connection_Address value, whatever local address the constructor
     * received.
     */
    private static final String DEFAULT_ADDRESS = "0.0.0.0";
    private static final String UPNP_PAIRING_PATH = "/upnp/control/EchoPairing1";
    private static final String DEFAULT_ENCODING = "utf-8";
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final String WEB_EVENTS_PREFIX = "u";
    private static final String SOAP_PREFIX = "s";

    /**
     * Standard HTTP OK status code.
     */
    public static final int STATUS_SUCCESS = 200;

    private NetworkDevice remote;
    private String localAddress;
    private int localPort;

    /**
     * These three values are read from the platform Build fields once, when the object is
     * constructed, and are sent unchanged in every message this instance builds.
     */
    private String hardwareType = Build.MODEL;
    private String serialNumber = Build.ID;
    private String buildFingerprint = Build.FINGERPRINT;

    /**
     * Constructor.
     * @param localPort port number this device is listening for connection
     * @param localAddress address of this device
     * @param remote the device to pair this device with
     */
    public ConnectionRequest(int localPort, String localAddress, NetworkDevice remote) {
        setLocalPort(localPort);
        setLocalAddress(localAddress);
        this.remote = remote;
    }

    private void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    private String getLocalAddress() {
        return localAddress;
    }

    private void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    private int getLocalPort() {
        return localPort;
    }

    /**
     * Sends the connection request to the remote device.
     * @return Returns PairingStatus
     * @throws IOException if there is a problem contacting the device
     */
    public PairingStatus Send() throws IOException {
        // Only the path of the device URL changes, to UPNP_PAIRING_PATH; the scheme, host and port
        // are kept.
        Uri dlnaUrl = Uri.parse(remote.getDevice().getUrl());
        Uri.Builder str = dlnaUrl.buildUpon();

        str.path(UPNP_PAIRING_PATH);

        Uri postUri = str.build();

        // SSL is always requested here, so the message carries Connection_Type SSL_Peer and
        // Enable_SSL Enable.
        byte[] message = getConnectionRequestMessage(
                getLocalPort(), NAMESPACE_PAIRING, true);
        Logger.Log.v(LOG_TAG, "Pairing Connection Request: %s", new String(message).toString());
        HttpResponse resp = postSoapMessage(
                postUri, PAIRING_SOAPACTION, message, PAIRING_REQUEST_TIMEOUT_MS);

        // The body is read fully into memory only so it can be logged, and it is decoded with the
        // platform default charset. The returned status depends solely on the HTTP status code.
        HttpEntity entity = resp.getEntity();

        InputStream content = entity.getContent();
        ByteArrayOutputStream received = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int count;

        // read returns -1 at end of stream. Each chunk of up to DEFAULT_BUFFER_SIZE bytes is
        // appended, so replies of any length are collected.
        while ((count = content.read(buffer)) != -1) {
            received.write(buffer, 0, count);
        }
        String resultString = new String(received.toByteArray());

        Logger.Log.v(LOG_TAG,
                "Sent connect request: %s, %s", resp.getStatusLine(), resultString);

        // A non-2xx reply does not raise an exception from the HTTP client; its raw code, for
        // example 404, is passed to PairingStatus like 200 would be.
        return PairingStatus.getPairingStatusFromCode(resp.getStatusLine().getStatusCode());
    }

    /*
     * Posts SOAP message to the specified URI.
     */
    public HttpResponse postSoapMessage(Uri postUri, String soapAction,
            byte[] message, int timeout) throws ClientProtocolException, IOException {

        ArrayList<Header> headers = new ArrayList<Header>();
        // The action string is sent verbatim, including surrounding double quotes such as those in
        // PAIRING_SOAPACTION.
        headers.add(new BasicHeader("SOAPACTION", soapAction));

        // A fresh client is created for every call, so no connections or cookies are shared
        // between posts.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(postUri.toString());
        InputStream messageStream = new ByteArrayInputStream(message);

        // A length of -1 marks the body length as unknown to HttpClient instead of declaring a
        // fixed size.
        InputStreamEntity reqEntity = new InputStreamEntity(messageStream, -1);

        httpPost.setEntity(reqEntity);

        if (headers != null) {
            for (Header header : headers) {
                httpPost.addHeader(header);
            }
        }

        httpPost.addHeader("Content-type", "text/xml");
        HttpParams params = httpPost.getParams();
        // Both values are in milliseconds. The first bounds connection setup and the second bounds
        // each wait for data on the open socket.
        params.setIntParameter("http.connection.timeout", timeout);
        params.setIntParameter("http.socket.timeout", timeout);

        // Blocks until the response arrives or a timeout or network error throws an IOException.
        HttpResponse resp = httpClient.execute(httpPost);

        return resp;
    }


    /*
     * Returns the Connection_Request message as a byte array.
     */
    private byte[] getConnectionRequestMessage(int connectionPort, String namespace,
            boolean enableSSL) throws IOException {

        // The serializer writes through a PrintWriter into an in-memory buffer. The bytes are only
        // complete after endDocument flushes that writer.
        XmlSerializer s = Xml.newSerializer();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);

        s.setOutput(new PrintWriter(outputStream));
        s.startDocument(DEFAULT_ENCODING, false);

        // setPrefix must come before startTag so that the namespace declaration lands on the
        // Envelope element. The same holds for the 'u' prefix on Connection_Request.
        s.setPrefix(SOAP_PREFIX, NAMESPACE_SOAP_ENVELOPE);
        s.startTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");
        // encodingStyle is written as an attribute in the envelope namespace, so it appears as
        // s:encodingStyle.
        s.attribute(
                NAMESPACE_SOAP_ENVELOPE,
                "encodingStyle",
                ENCODING);

        s.startTag(NAMESPACE_SOAP_ENVELOPE, "Body");
        s.setPrefix(WEB_EVENTS_PREFIX, namespace);
        s.startTag(namespace, "Connection_Request");

        // Child elements use a null namespace, so they appear unprefixed inside
        // Connection_Request. writeTagAndValue follows each one with a newline text node.
        writeTagAndValue(s, "Connection_Address", DEFAULT_ADDRESS);
        writeTagAndValue(s, "Connection_Port", String.valueOf(connectionPort));

        // enableSSL only chooses between the two value pairs.
        if (enableSSL) {
            writeTagAndValue(s, "Connection_Type", "SSL_Peer");
            writeTagAndValue(s, "Enable_SSL", "Enable");
        } else {
            writeTagAndValue(s, "Connection_Type", "None");
            writeTagAndValue(s, "Enable_SSL", "Disable");
        }

        writeTagAndValue(s, "Peer_Name_To_Check", "");
        writeTagAndValue(s, "Enable_Gzip", "Disable");
        writeTagAndValue(s, "Reset", "Yes");

        writeTagAndValue(s, "Is_GoogleTV", "Yes");

        writeTagAndValue(s, "Hardware_Type", hardwareType);
        writeTagAndValue(s, "Hardware_Serial_Number", serialNumber);
        writeTagAndValue(s, "Build_Fingerprint", buildFingerprint);

        s.endTag(namespace, "Connection_Request");
        s.endTag(NAMESPACE_SOAP_ENVELOPE, "Body");
        s.endTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");

        // endDocument closes any open tags and flushes the output. Calling toByteArray before it
        // could return a truncated message.
        s.endDocument();

        return outputStream.toByteArray();
    }

    /**
     * Emits an element holding value, then a newline. text() escapes markup characters, so Build
     * strings containing ampersands or angle brackets keep the XML well formed.
     */
    private static void writeTagAndValue(XmlSerializer s, String tag, String value)
            throws IOException {
        s.startTag(null, tag);
        s.text(value);
        s.endTag(null, tag);
        writeNewLine(s);
    }

    private static void writeTagAndValue(XmlSerializer s, String tag, int value)
            throws IOException {
        writeTagAndValue(s, tag, String.valueOf(value));
    }

    private static void writeNewLine(XmlSerializer s) throws IOException {
        s.text("\n");
    }
}
