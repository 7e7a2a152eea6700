package com.talralin.remote.dish.webevents;

import com.talralin.remote.dish.pairing.MessageReader;
import com.talralin.remote.dish.pairing.MessageWriter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One web events message: a 64-byte header framed like the pairing MessageHeader, then the XML.
 * Header bytes 0-31 hold the receiver id, 32-35 the XML size as a big-endian int, 36-37 the XML
 * version as a big-endian short and byte 38 the creator id.
 */
public final class EchoWebEventsMessage {
    private static final int HEADER_LENGTH = 64;
    private static final int PREFIX_LENGTH = 32;

    private final String mReceiverId;
    private final int mXmlVersion;
    private final byte mCreatorId;
    private final byte[] mXml;

    public EchoWebEventsMessage(String receiverId, int xmlVersion, byte creatorId, byte[] xml) {
        mReceiverId = receiverId;
        mXmlVersion = xmlVersion;
        mCreatorId = creatorId;
        mXml = xml;
    }

    /**
     * Reads one whole message. The end of the stream, even within a message, throws IOException.
     */
    public static EchoWebEventsMessage fromInputStream(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[HEADER_LENGTH];
        data.readFully(header);
        int length = 0;
        while (length < PREFIX_LENGTH && header[length] != 0) {
            length++;
        }
        String receiverId = new String(header, 0, length, "US-ASCII");
        byte[] xml = new byte[MessageReader.BigEndianBytesToInt(header, PREFIX_LENGTH, 4)];
        data.readFully(xml);
        int xmlVersion = ((header[PREFIX_LENGTH + 4] & 0xFF) << 8) | (header[PREFIX_LENGTH + 5] & 0xFF);
        return new EchoWebEventsMessage(receiverId, xmlVersion, header[PREFIX_LENGTH + 6], xml);
    }

    public byte getCreatorId() {
        return mCreatorId;
    }

    public InputStream getPayloadStream() {
        return new ByteArrayInputStream(mXml);
    }

    /**
     * Writes the header, then the XML. The caller flushes.
     */
    public void serializeToOutputStream(OutputStream out) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        byte[] id = mReceiverId.getBytes("US-ASCII");
        System.arraycopy(id, 0, header, 0, Math.min(id.length, PREFIX_LENGTH));
        System.arraycopy(MessageWriter.intToBigEndianIntBytes(mXml.length), 0, header, PREFIX_LENGTH, 4);
        System.arraycopy(MessageWriter.intToBigEndianShortBytes(mXmlVersion), 0, header, PREFIX_LENGTH + 4, 2);
        header[PREFIX_LENGTH + 6] = mCreatorId;
        out.write(header);
        out.write(mXml);
    }
}
