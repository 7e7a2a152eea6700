package com.talralin.remote.dish.pairing;

import com.talralin.remote.Logger;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceConfigurationAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.DeviceOptions.Encoding;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PairingRequestAck;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.PoloMessage.MessageType;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.Secret;
import com.talralin.remote.dish.protobuf.DishRemoteProtos.SecretAck;
import com.google.protobuf.GeneratedMessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/*
 * A utility class for writing messages
 * for the pairing protocol
 */
public class MessageWriter
{	
	// The log tag for Android logging
	private static String LOG_TAG = MessageWriter.class.getName();
	
	// Header fields
	private static final int HEADER_FIELD_PAYLOAD_LENGTH = 4;
	private static final int HEADER_FIELD_PROTOCOL_VERSION_LENGTH = 2;
	private static final int HEADER_FIELD_PADDING_LENGTH = 25;
	private static final int HEADER_FIELD_RECEIVER_ID_LENGTH = 32;
	private static final int HEADER_SIZE = 64;
	
	/**
	 * Writes the protobuf passed as param to the
	 * output stream
	 * 
	 * @param output
	 * 			Output stream to write to
	 * @param msg
	 * 			The protobuf message to write
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 * @throws IllegalStateException 
	 * @throws IllegalArgumentException 
	 */
	static void WriteMessage(OutputStream output, GeneratedMessageLite msg) throws XmlPullParserException, IllegalArgumentException, IllegalStateException, IOException
	{
		// GetTypeFromMessage throws IllegalArgumentException for an unsupported message class
		// here, before any header or payload byte reaches output.
		Logger.Log.v(LOG_TAG, "Writing Pairing Message of Type: %s", GetTypeFromMessage(msg));
		
		// Use the factory method to make sure you're getting the system
		// default XmlPullParser factory
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
		
		// Create a new serializer and output stream to write the payload
		//  to
		XmlSerializer serializer = factory.newSerializer();
		// The payload is built in memory first because the header needs the final byte length
		// before any XML is written.
		ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream();
		serializer.setOutput(xmlBytes, "utf-8");
		
		// Get the type of the message so we know what to write
		MessageType msgType = GetTypeFromMessage(msg);
		
		// Write the sub message data
		serializer.startTag(null, "pairing_msg");
		
		// Always include status = 1
		WriteTagWithValue(serializer, "status", "1");
		WriteTagWithValue(serializer, "msg_type", msgType.getNumber());
		
		WriteSubMessage(serializer, msgType, msg);			
		
		serializer.endTag(null, "pairing_msg");
		serializer.flush();
		
		// This drops every newline, including any inside text values, then puts exactly one
		// newline between adjacent tags. For example, "<a><b>1</b></a>" becomes
		// "<a>\n<b>1</b>\n</a>". The length is taken after this change, so the header size matches
		// the bytes actually sent.
		byte[] xmlByteArray = xmlBytes.toString().replace("\n" ,"").replace("><", ">\n<").getBytes();
		Logger.Log.v(LOG_TAG, "Xml: %s", (new String(xmlByteArray).toString()));
		
		// The header always goes out before the payload, and its size is the byte count of the
		// reformatted XML.
		MessageHeader header = new MessageHeader();
		header.setMessageSize(xmlByteArray.length);
		header.setOriginator("client");
		header.WriteHeader(output);
		
		// Write out the xml
		output.write(xmlByteArray, 0, xmlByteArray.length);
	}
        
    /**
     * This makes a single read call. It throws if that call returns fewer than count bytes, even
     * when the rest would arrive later. At end of stream read returns -1, which also throws. A
     * count of 0 returns an empty array.
     */
    public static byte[] readBytes(InputStream inputStream, int count) throws IOException
    {
        byte[] readBytes = new byte[count];
        int read = inputStream.read(readBytes);
        
        if(read != count)
        {
            throw new IOException(String.format("Read %d didn't match count %d", read, count));
        }
        
        return readBytes;
    }
	
	// Take in a positive integer and convert it to 
	// byte buffer in big-endian order
	public static final byte[] intToBigEndianIntBytes(int x)
	{
		int index = 0;
		byte[] result = new byte[4];
		
	    // For example, 300 gives 00 00 01 2C. Negative input gives its two's-complement bytes.
	    result[index++] = (byte) ((x >> 24) & 0xFF);
	    result[index++] = (byte) ((x >> 16) & 0xFF);
	    result[index++] = (byte) ((x >> 8) & 0xFF);
	    result[index++] = (byte) (x & 0xFF);
	    return result;
	}
	
	// Take in a positive integer and convert it to 
	// byte buffer in big-endian order needs to be short
	public static final byte[] intToBigEndianShortBytes(int x)
	{
		int index = 0;
		byte[] result = new byte[2];
		
	    // Only the low 16 bits are kept. For example, 70000 (0x11170) gives 11 70, and the upper
	    // bits are dropped.
	    result[index++] = (byte) ((x >> 8) & 0xFF);
	    result[index++] = (byte) (x & 0xFF);
	    return result;
	}
	
	/*
	 * Writes a typed sub message to the internal buffer
	 */
	private static void WriteSubMessage(XmlSerializer serializer, MessageType type, GeneratedMessageLite msg) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Types without a case here, such as the configuration and secret acks, produce only the
		// pairing_msg wrapper with status and msg_type.
		switch(type)
		{
		case MESSAGE_TYPE_OPTIONS:
		{
			serializer.startTag(null, "config_options");
			
			// The cast matches because type was derived from msg's own class in
			// GetTypeFromMessage.
			DeviceOptions options = (DeviceOptions)msg;
			WriteEncodings(serializer, options.getInputEncodingsList(), "in_encodings");
			WriteEncodings(serializer, options.getOutputEncodingsList(), "out_encodings");
			
			// Unset optional fields are omitted entirely rather than written empty.
			if(options.hasPreferredRole())
			{
				WriteTagWithValue(serializer, "pref_role", options.getPreferredRole().getNumber());
			}
			
			serializer.endTag(null, "config_options");
			break;
		}
			
		case MESSAGE_TYPE_PAIRING_REQUEST_ACK:
		{
			serializer.startTag(null, "pairing_req_ack");
			
			PairingRequestAck ack = (PairingRequestAck)msg;
			
            if(ack.hasServerName())
            {
                WriteTagWithValue(serializer, "server_name", ack.getServerName());
            }

            if(ack.hasProtoVersion())
            {
                WriteTagWithValue(serializer, "proto_version", ack.getProtoVersion());
            }
			
   			serializer.endTag(null, "pairing_req_ack");
			break;
		}
		case MESSAGE_TYPE_SECRET:
		{
			serializer.startTag(null, "secret");
			Secret secret = (Secret)msg;
			
			// The secret is sent as lowercase hex, two characters per byte, with leading zeros
			// kept.
			String hexSecret = PairingHelpers.bytesToHexString(secret.getSecret().toByteArray());
			WriteTagWithValue(serializer, "bytes", hexSecret);		
			serializer.endTag(null, "secret");
			
			break;
		}
		default:
			break;
		}
	}
	
	/*
	 * Helper function to write out an EncodingList
	 */
	private static void WriteEncodings(XmlSerializer serializer, List<Encoding> encodings, String tag) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null, tag);
		
		// An empty list still writes the empty wrapper tag.
		for(int i = 0; i < encodings.size(); ++i)
		{
			WriteEncoding(serializer, encodings.get(i));
		}
				
		serializer.endTag(null, tag);
	}
	
	/*
	 * Writes out a single encoding
	 */
	private static void WriteEncoding(XmlSerializer serializer, Encoding encoding) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null, "encoding");
		
		WriteTagWithValue(serializer, "type", encoding.getType().getNumber());
		// The min, max and preferred length all carry the same symbol length, so only one fixed
		// length is advertised.
		WriteTagWithValue(serializer, "min_length", encoding.getSymbolLength());
		WriteTagWithValue(serializer, "max_length", encoding.getSymbolLength());
		WriteTagWithValue(serializer, "pref_length", encoding.getSymbolLength());
		
		serializer.endTag(null, "encoding");
	}
	
	/*
	 * Gets the type of a PoloMessage
	 * based on the protobuf message passed in.
	 * Throws IllegalArgumentException if message
	 * passed is not a type of SubMessage
	 */
	private static MessageType GetTypeFromMessage(GeneratedMessageLite msg)
	{
		MessageType type;		
		
		if(msg instanceof PairingRequestAck)
		{
			type = MessageType.MESSAGE_TYPE_PAIRING_REQUEST_ACK;
		}
		else if(msg instanceof DeviceOptions)
		{
			type = MessageType.MESSAGE_TYPE_OPTIONS;
		}
		else if(msg instanceof DeviceConfigurationAck)
		{
			type = MessageType.MESSAGE_TYPE_CONFIGURATION_ACK;
		}
		else if(msg instanceof SecretAck)
		{
			type = MessageType.MESSAGE_TYPE_SECRET_ACK;
		}
		else if(msg instanceof Secret)
		{
			type = MessageType.MESSAGE_TYPE_SECRET;
		}
		else
		{
			// Any other message class is rejected, so WriteMessage never writes it.
			throw new IllegalArgumentException("Unknown message type");
		}
		
		return type;
	}
	
	private static void WriteTagWithValue(XmlSerializer serializer, String tag, String value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		serializer.startTag(null, tag);
		serializer.text(value);
		serializer.endTag(null, tag);
	}
	
	private static void WriteTagWithValue(XmlSerializer serializer, String tag, int value) throws IllegalArgumentException, IllegalStateException, IOException
	{
		// The value is written as a decimal string.
		WriteTagWithValue(serializer, tag, Integer.toString(value));
	}
}
