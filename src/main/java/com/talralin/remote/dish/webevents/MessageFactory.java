/*
 * Builds the byte payloads sent to a receiver: SOAP envelopes that request a control, caption or
 * pairing connection or ask for system information, and plain XML command documents wrapped in a
 * revent element. Each public method creates its own XmlSerializer over a fresh
 * ByteArrayOutputStream, writes the elements in a fixed order and returns the collected bytes.
 * Command documents share writeCommandHeader and writeCommandFooter, which open and close the
 * revent element around a command-specific body. The only state shared between calls is mEventId,
 * which the header advances once per command message built by this instance.
 */
package com.talralin.remote.dish.webevents;

import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import com.talralin.remote.dish.model.Timer;
import com.talralin.remote.dish.utils.DataUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlSerializer;

public final class MessageFactory {
	static final String ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String NAMESPACE_PAIRING = "urn:schemas-echostar-com:service:EchoPairing:1";
	static final String NAMESPACE_WEB_EVENTS = "urn:schemas-echostar-com:service:EchoWebEvents:1";
	static final String NAMESPACE_CAPTION = "urn:schemas-echostar-com:service:EchoCaption:1";
	static final String NAMESPACE_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NAMESPACE_SYSTEM_INFORMATION = "urn:schemas-echostar-com:service:EchoSTB:1";
	static final String SOAP_PREFIX = "s";
	/**
	 * Only the starting capacity of each output buffer; ByteArrayOutputStream grows past it for
	 * longer messages.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final String WEB_EVENTS_PREFIX = "u";
	private static final String DEFAULT_ENCODING = "utf-8";
	
	/**
	 * These device values are read once when the factory is constructed and are then repeated in
	 * every connection request it builds.
	 */
	private String mHardwareType = Build.MODEL;
	private String mSerialNumber = Build.ID;
	private String mBuildFingerprint = Build.FINGERPRINT;
	/**
	 * Starts at 0, so the first command header sends event_id 1 and each later command message
	 * sends the next integer; SOAP messages never change it, and after Integer.MAX_VALUE the value
	 * wraps to a negative number.
	 */
	private int mEventId;

	/**
	 * Shared body of the three connection requests: only the namespace of the Connection_Request
	 * element and the encryption flag differ between callers, while every other field is fixed or
	 * taken from the Build values.
	 */
	private byte[] getConnectionRequestMessage(int boxPort, String connectionNamespace, boolean encryption) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		// The serializer writes through the PrintWriter, so the bytes only reach rawResponse once
		// it flushes; endDocument flushes, which is why toByteArray is read after it.
		serializer.setOutput(new PrintWriter(rawResponse));
		serializer.startDocument(DEFAULT_ENCODING, false);
		// A prefix must be bound before the tag that uses it starts, so the envelope is written
		// with the s prefix rather than a generated one.
		serializer.setPrefix(SOAP_PREFIX, NAMESPACE_SOAP_ENVELOPE);
		serializer.startTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");
		serializer.attribute(NAMESPACE_SOAP_ENVELOPE, "encodingStyle", ENCODING);
		serializer.startTag(NAMESPACE_SOAP_ENVELOPE, "Body");
		// The caller's namespace gets the u prefix here, before Connection_Request opens, so the
		// request element is written as u:Connection_Request in whichever namespace was passed.
		serializer.setPrefix(WEB_EVENTS_PREFIX, connectionNamespace);
		serializer.startTag(connectionNamespace, "Connection_Request");
		{
			// The address is always the fixed text shown; only the port varies, written in
			// decimal, so port 8080 becomes "8080".
			writeTagAndValue(serializer, "Connection_Address", "0.0.0.0"); 
			writeTagAndValue(serializer, "Connection_Port", String.valueOf(boxPort));
			// The flag sets two fields together: true gives SSL_Peer with Enable, false gives None
			// with Disable; no other combination is produced.
			if (encryption) {
				writeTagAndValue(serializer, "Connection_Type", "SSL_Peer");
				writeTagAndValue(serializer, "Enable_SSL", "Enable");
			} else {
				writeTagAndValue(serializer, "Connection_Type", "None");
				writeTagAndValue(serializer, "Enable_SSL", "Disable");
			}
			// An empty string still produces the element, just with no text inside it.
			writeTagAndValue(serializer, "Peer_Name_To_Check", "");
			writeTagAndValue(serializer, "Enable_Gzip", "Disable");
			writeTagAndValue(serializer, "Reset", "Yes");
			writeTagAndValue(serializer, "Is_GoogleTV", "Yes");
			writeTagAndValue(serializer, "Hardware_Type", mHardwareType);
			writeTagAndValue(serializer, "Hardware_Serial_Number", mSerialNumber);
			writeTagAndValue(serializer, "Build_Fingerprint", mBuildFingerprint);
		} 
		serializer.endTag(connectionNamespace, "Connection_Request");
		serializer.endTag(NAMESPACE_SOAP_ENVELOPE, "Body");
		serializer.endTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");
		serializer.endDocument();
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	public byte[] getControlRequestMessage(int boxPort, boolean encryption) throws IOException {
		// Control connections use the web events namespace, the same one used by the system
		// information request.
		return getConnectionRequestMessage(boxPort, NAMESPACE_WEB_EVENTS, encryption);
	}
	
	public byte[] getCaptionRequestMessage(int boxPort, boolean encryption) throws IOException {
		return getConnectionRequestMessage(boxPort, NAMESPACE_CAPTION, encryption);
	}

	public byte[] getPairingRequestMessage(int boxPort) throws IOException {
		// Pairing requests always ask for an encrypted connection; unlike the other two there is
		// no flag to turn it off.
		return getConnectionRequestMessage(boxPort, NAMESPACE_PAIRING, true);
	}

	/**
	 * Writes the same envelope shape as the connection requests but with an empty
	 * System_Information element and no parameters, and it neither reads nor advances mEventId.
	 */
	public byte[] getSystemInformationMessage() throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		serializer.startDocument(DEFAULT_ENCODING, false);
		serializer.setPrefix(SOAP_PREFIX, NAMESPACE_SOAP_ENVELOPE);
		serializer.startTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");
		serializer.attribute(NAMESPACE_SOAP_ENVELOPE, "encodingStyle", ENCODING);
		serializer.startTag(NAMESPACE_SOAP_ENVELOPE, "Body");
		serializer.setPrefix(WEB_EVENTS_PREFIX, NAMESPACE_WEB_EVENTS);
		serializer.startTag(NAMESPACE_WEB_EVENTS, "System_Information");
		serializer.endTag(NAMESPACE_WEB_EVENTS, "System_Information");
		serializer.endTag(NAMESPACE_SOAP_ENVELOPE, "Body");
		serializer.endTag(NAMESPACE_SOAP_ENVELOPE, "Envelope");
		serializer.endDocument();
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Return a plain text message for adjusting the channel.
	 * 
	 * @param channel the channel to tune to
	 */
	public byte[] getChannelChangeMessage(String channel) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		// No startDocument call precedes the header, so command messages carry no XML declaration;
		// the header consumes the next event id and sets command 0x45 with action "2".
		writeCommandHeader(serializer, 0x45, "2");
		{
			serializer.startTag(null, "echannel");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "channel", channel);
			// creator and force_ui go through the int overload and appear as the text "0" and "1".
			writeTagAndValue(serializer, "creator", 0);
			writeTagAndValue(serializer, "force_ui", 1);
			serializer.endTag(null, "echannel");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Return a plain text message for pressing a remote control key.
	 * 
	 * @param button the remote key code
	 */
	public byte[] getRemoteControlMessage(String button) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		// The key code is written as element text, so the serializer escapes any markup characters
		// in it rather than passing them through.
		writeCommandHeader(serializer, 0x44, "2");
		{
			serializer.startTag(null, "eremote");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "remote_key", button);
			writeTagAndValue(serializer, "creator", 0);
			serializer.endTag(null, "eremote");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Return a plain text message requesting information about the receiver.
	 */
	public byte[] getReceiverInfoMessage() throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		// The body is an element holding only a newline, so this request carries no parameters
		// beyond command 0x47 and action "4".
		writeCommandHeader(serializer, 0x47, "4");
		{
			serializer.startTag(null, "ercvr_info");
			writeNewLine(serializer);
			serializer.endTag(null, "ercvr_info");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Return a plain text message for requesting the channel list.
	 */
	public byte[] getChannelListMessage() throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x41, "4");
		{
			serializer.startTag(null, "eservice");
			writeNewLine(serializer);
			// The channel list request always asks for service_type 3 and has no caller-supplied
			// values.
			writeTagAndValue(serializer, "service_type", 3);
			writeTagAndValue(serializer, "creator", 0);
			serializer.endTag(null, "eservice");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	public byte[] getListRecordingsMessage() throws IOException {
		// Listing recordings reuses the recording message with program id "0" and action "4".
		return getRecordingMessage("0", "4");
	}

	public byte[] getPlayRecordingMessage(String recordingId, boolean resume) throws IOException {
		// The resume flag only picks the action: true sends "6", false sends "5"; the recording id
		// is passed through unchanged.
		return getRecordingMessage(recordingId, (resume) ? "6" : "5");
	}

	/**
	 * Shared by the list and play requests; both send command 0x42 with a pvr_eitem body holding
	 * the program id and creator.
	 */
	private byte[] getRecordingMessage(String recordingId, String action) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x42, action);
		{
			serializer.startTag(null, "pvr_eitem");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "pgm_id", recordingId);
			writeTagAndValue(serializer, "creator", 0);
			serializer.endTag(null, "pvr_eitem");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	public byte[] getFvodQueryMessage() throws IOException {
		// action=4, data_type=1, pgm_id=0, no password
		return getVodMessage("4", 1, "0", "");
	}

	public byte[] getFvodPurchaseMessage(String programId, String password) throws IOException {
		// Free purchases use data_type 1, which also makes getVodMessage wrap the program id in
		// fvod_data.
		return getVodMessage("1", 1, programId, password);
	}

	public byte[] getIpVodPurchaseMessage(String programId, String password) throws IOException {
		return getVodMessage("1", 2, programId, password);
	}

	/**
	 * Builds every purchase-info command under command 0x4a; the type sets both the data_type
	 * field and which wrapper element holds the program id.
	 */
	private byte[] getVodMessage(String action, int type, String programId, String password) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x4a, action);
		{
			serializer.startTag(null, "epurch_info");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "data_type", type);
			// TextUtils.isEmpty is true for both null and "", so the passwd element is left out
			// entirely in those cases; the query passes "" and therefore never sends one.
			if (!TextUtils.isEmpty(password))
				writeTagAndValue(serializer, "passwd", password);
			writeTagAndValue(serializer, "creator", 0);
			// Only type 1 maps to fvod_data; any other value, such as the 2 passed for IP
			// purchases, yields ipvod_data.
			String tag = (type == 1) ? "fvod_data" : "ipvod_data";
			serializer.startTag(null, tag);
			{
				writeNewLine(serializer);
				writeTagAndValue(serializer, "pgm_id", programId);
			}
			serializer.endTag(null, tag);
			writeNewLine(serializer);
			serializer.endTag(null, "epurch_info");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Sends a fixed lock query under command 0x48 with action "4"; every lock field is written as
	 * 0 and nothing comes from the caller.
	 */
	public byte[] getUserLocksMessage() throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x48, "4");
		{
			serializer.startTag(null, "elock");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "data_type", 0);
			serializer.startTag(null, "general_lock");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "creator", 0);
			writeTagAndValue(serializer, "sys_lock", 0);
			writeTagAndValue(serializer, "fp_lock", 0);
			writeTagAndValue(serializer, "mpaa_lock", 0);
			writeTagAndValue(serializer, "ext_lock", 0);
			writeTagAndValue(serializer, "ppv_lock", 0);
			writeTagAndValue(serializer, "hide_adult_lock", 0);
			writeTagAndValue(serializer, "hide_locked_channels", 0);
			serializer.endTag(null, "general_lock");
			writeNewLine(serializer);
			serializer.endTag(null, "elock");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	public byte[] getRequestTvInfoMessage() throws IOException {
		// Requesting TV info and waking up build the same body and differ only in the action, "4"
		// here and "2" for wakeup.
		return getTvInfoMessage("4");
	}

	public byte[] getWakeupMessage() throws IOException {
		return getTvInfoMessage("2");
	}

	private byte[] getTvInfoMessage(String action) throws IOException {
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x49, action);
		{
			serializer.startTag(null, "etv_info");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "creator", 0);
			// out_sby is sent as "1" for both actions that use this body.
			writeTagAndValue(serializer, "out_sby", "1");
			serializer.endTag(null, "etv_info");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	public byte[] getCreateTimerMessage(Timer timer) throws IOException {
		// The check runs before the serializer is created and before the header, so a non-global
		// timer throws without consuming an event id; a null timer fails here with a
		// NullPointerException.
		if (!timer.isGlobal()) {
			throw new IllegalArgumentException("Cannot create a daily timer, only a global one.");
		}
		// Use Android's Xml builder class to make this more easy.
		XmlSerializer serializer = Xml.newSerializer();
		ByteArrayOutputStream rawResponse = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		serializer.setOutput(new PrintWriter(rawResponse));
		writeCommandHeader(serializer, 0x40, "1");
		{
			serializer.startTag(null, "etimer");
			writeNewLine(serializer);
			writeTagAndValue(serializer, "data_type", 0);
			serializer.startTag(null, "g_timer");
			{
				writeNewLine(serializer);
				writeTagAndValue(serializer, "gtimer_id", timer.getTimerId());
				writeTagAndValue(serializer, "channel", timer.getChannel().getChannelNumber());
				// A null program id is written as an empty upid element instead of being passed to
				// the serializer.
				writeTagAndValue(serializer, "upid", timer.getProgramId() == null ? "" : timer.getProgramId());
				writeTagAndValue(serializer, "priority", timer.getPriority());
				writeTagAndValue(serializer, "frequency", timer.getFrequencyWireValue());
				// tm_type and tm_attr are fixed values for every timer created here, whatever the
				// Timer holds.
				writeTagAndValue(serializer, "tm_type", 3);
				writeTagAndValue(serializer, "tm_attr", 24);
				serializer.startTag(null, "tm_period");
				{
					writeNewLine(serializer);
					// The start time is converted by DataUtils.getTime before writing, while
					// duration and both padding values are written as the Timer returns them.
					writeTagAndValue(serializer, "start_time", DataUtils.getTime(timer.getStartTime()));
					writeTagAndValue(serializer, "duration", timer.getDuration());
				}
				serializer.endTag(null, "tm_period");
				writeNewLine(serializer);
				writeTagAndValue(serializer, "min_early", timer.getStartPadding());
				writeTagAndValue(serializer, "min_late", timer.getEndPadding());
				writeTagAndValue(serializer, "creator", 0);
				writeTagAndValue(serializer, "svc_name", timer.getChannel().getChannelName());
				writeTagAndValue(serializer, "event_name", timer.getEventName());
				writeTagAndValue(serializer, "event_cnt", timer.getEventCount());
				writeTagAndValue(serializer, "force_ui", 1);
			}
			serializer.endTag(null, "g_timer");
			writeNewLine(serializer);
			serializer.endTag(null, "etimer");
			writeNewLine(serializer);
		}
		writeCommandFooter(serializer);
		byte[] result = rawResponse.toByteArray();
		return result;
	}

	/**
	 * Write out the standard header for a web event request.
	 */
	private void writeCommandHeader(XmlSerializer serializer, int cmd, String action) throws IOException {
		// The revent element is left open on return; the command body is written inside it, and
		// writeCommandFooter must be called afterwards to close it and finish the document.
		serializer.startTag(null, "revent");
		{
			// Pre-increment stores the new value and writes it, so two messages built in a row
			// carry consecutive ids such as 1 and 2.
			writeTagAndValue(serializer, "event_id", ++mEventId);
			writeTagAndValue(serializer, "etype", 0x100000);
			writeTagAndValue(serializer, "estatus", 0);
			writeTagAndValue(serializer, "cmd_cat", 4);
			writeTagAndValue(serializer, "cmd", cmd);
			writeTagAndValue(serializer, "eaction", action);
		}
	}

	/**
	 * Write out the standard footer for a web event request and end the document.
	 */
	private static void writeCommandFooter(XmlSerializer serializer) throws IOException {
		// Closes the revent opened by writeCommandHeader; endDocument then flushes the writer so
		// the caller's toByteArray sees all the output.
		serializer.endTag(null, "revent");
		writeNewLine(serializer);
		serializer.endDocument();
	}

	/**
	 * Write a tag to the serializer with a newline at the end of it.
	 */
	private static void writeTagAndValue(XmlSerializer serializer, String tag, String value) throws IOException {
		// A null namespace writes the element without a prefix, which is how every command-message
		// element is produced.
		serializer.startTag(null, tag);
		serializer.text(value);
		serializer.endTag(null, tag);
		writeNewLine(serializer);
	}

	/**
	 * Write a tag to the serializer with a newline at the end of it.
	 */
	private static void writeTagAndValue(XmlSerializer serializer, String tag, int value) throws IOException {
		// The number is written in decimal form, so a value of -5 becomes the text "-5".
		writeTagAndValue(serializer, tag, String.valueOf(value));
	}

	/**
	 * Write a line feed as text into the document.
	 */
	private static void writeNewLine(XmlSerializer serializer) throws IOException {
		// The newline is a text node, which is how each element in the command messages ends up on
		// its own line in the output.
		serializer.text("\n");
	}
}
