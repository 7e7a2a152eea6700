/*
 * Turns one framed pairing message read from an input stream into a PoloMessage protocol buffer.
 * ParseMessage first parses a header from the stream. It then passes exactly the header's message
 * size in bytes to an XML parser through ForkedStream, which also records the consumed text for
 * logging. XmlToPolo reads the status and message type from the root element's children, and
 * TypeToMessage builds the typed payload, which is serialized into the message's payload field. A
 * missing element, a missing type or an unhandled type ends in IllegalStateException.
 */
package com.talralin.remote.dish.pairing;

import com.talralin.remote.Logger;
import com.talralin.remote.dish.protobuf.DishRemoteProtos;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MessageReader {

  private static String LOG_TAG = MessageReader.class.getName();

  private static final int HEADER_LENGTH = 64;
  private static final int PREFIX_LENGTH = 32;

  public static DishRemoteProtos.PoloMessage ParseMessage(InputStream s)
          throws SAXException, IOException, ParserConfigurationException {
    // Order matters: ParseHeader is given the stream before ReadXml, and the size it reports caps
    // how many bytes the XML parser may take from that same stream.
    MessageHeader header = new MessageHeader();
    header.ParseHeader(s);
    Logger.Log.v(LOG_TAG, "Header=%s", header.toString());

    Document doc = ReadXml(s, header.getMessageSize());
    DishRemoteProtos.PoloMessage poloMessge = XmlToPolo(doc);

    Logger.Log.v(LOG_TAG, "Built Pairing Message of Type: %s", poloMessge.getType());
    return poloMessge;
  }

  /**
   * Combines the four bytes starting at offset, most significant first; masking with 0xFF stops
   * negative bytes from sign-extending, so 00 00 01 02 gives 1*256 + 2 = 258.
   */
  public static int BigEndianBytesToInt(byte[] buff, int offset, int len) {
    int result = 0;
    result = (buff[offset] & 0xFF) << 24;
    result |= (buff[offset+1] & 0xFF) << 16;
    result |= (buff[offset+2] & 0xFF) << 8;
    result |= buff[offset + 3] & 0xFF;
    return result;
  }

  /**
   * Reads buff[0] and buff[1] as an unsigned big-endian 16-bit value: 0x01, 0x02 give 258 and
   * 0xFF, 0xFF give 65535.
   */
  public static final int ShortBigEndianBytesToInt(byte[] buff) {
    int result = 0;
    result = (buff[0] & 0xFF) << 8;
    result |= buff[1] & 0xFF;
    return result;
  }

  public static int BigEndianBytesToInt(byte[] bytes) {
    return BigEndianBytesToInt(bytes, 0, bytes.length);
  }

  /**
   * Answers every external entity or DTD lookup with empty text, so the parser loads nothing from
   * outside the message bytes.
   */
  private static class NullResolver implements EntityResolver {
    @Override
    public InputSource resolveEntity(String publicId, String 
        systemId) throws SAXException, IOException {
      return new InputSource(new StringReader(""));
    }
  }

  /**
   * Feeds the parser from an optional byte array, then from the wrapped stream, and reports end of
   * input once contentLength values have been handed out. Every value returned is also appended to
   * writer as a char, and toString() returns that text for logging.
   */
  private static class ForkedStream extends InputStream {
    private ByteBuffer bytes;
    private InputStream stream;
    private StringWriter writer;
    private int contentLength;

    public ForkedStream(byte[] bytes, InputStream stream, int contentLength) {
      this.bytes = bytes != null ? ByteBuffer.wrap(bytes) : null;
      this.stream = stream;
      this.writer = new StringWriter();
      this.contentLength = contentLength;
    }

    public String toString() {
      return this.writer.toString();
    }

    public int read() throws IOException {
      int r;
      // Checked before any read, so once the budget is used up the wrapped stream is never touched
      // again: with contentLength 3, the fourth call returns -1 without reading.
      if (this.contentLength == 0) {
        return -1;
      } else {
        if (this.bytes != null && this.bytes.position() < this.bytes.capacity())
          r = (int)this.bytes.get();
        else if (stream != null)
          r = stream.read();
        else
          r = -1;
        this.writer.append((char)r);
        --this.contentLength;
        return r;
      }
    }
  }

  /**
   * Only direct children of the root are inspected: status and msg_type hold base-10 numbers that
   * are mapped to enum values, and any other child node is only logged.
   */
  private static DishRemoteProtos.PoloMessage XmlToPolo(Document doc) {
    DishRemoteProtos.PoloMessage.Builder poloBuilder = DishRemoteProtos.PoloMessage.newBuilder();
    Element current = doc.getDocumentElement();

    for(int x = 0; x < current.getChildNodes().getLength(); x++) {

      Node n = current.getChildNodes().item(x);
      String tag = n.getNodeName();

      if (tag.equals("status")) {
        DishRemoteProtos.PoloMessage.Status status = DishRemoteProtos.PoloMessage.Status.valueOf(
                Integer.parseInt(n.getFirstChild().getNodeValue(), 10));
        poloBuilder.setStatus(status);
      } else if (tag.equals("msg_type")) {
        DishRemoteProtos.PoloMessage.MessageType type = DishRemoteProtos.PoloMessage.MessageType.valueOf(
                Integer.parseInt(n.getFirstChild().getNodeValue(), 10));
        poloBuilder.setType(type);
      } else {
        Logger.Log.v(LOG_TAG, "No matching Polo property found for Xml element %s", tag);
      }
    }

    // build message payload
    DishRemoteProtos.PoloMessage.MessageType type = poloBuilder.getType();

    // Without a msg_type child this throws, so the type read just above is never used in that
    // case.
    if (!poloBuilder.hasType())
      throw new IllegalStateException("Type must be set on Pairing Message");

    GeneratedMessageLite msg = TypeToMessage(type, doc);
    // A null result means TypeToMessage has no builder for this type, and that is treated as an
    // error.
    if (msg == null)
      throw new IllegalStateException("Pairing Message must contain a sub message");
    poloBuilder.setPayload(msg.toByteString());

    return poloBuilder.build();
  }

  /**
   * Only a pairing request takes data from the XML, namely the service name inside pairing_req.
   * Options and configuration get fixed values (output role, hexadecimal encoding, symbol length
   * 4) whatever the document says, and a secret ack is empty.
   */
  private static GeneratedMessageLite TypeToMessage(DishRemoteProtos.PoloMessage.MessageType type, Document doc) {
    Element root = doc.getDocumentElement();
    GeneratedMessageLite msg = null;

    switch(type) {
      case MESSAGE_TYPE_PAIRING_REQUEST:
        DishRemoteProtos.PairingRequest.Builder builder = DishRemoteProtos.PairingRequest.newBuilder();
        Element pairing = getElementByTagName(root, "pairing_req");
        builder.setServiceName(GetNodeValueAsString(pairing, "svc_name"));
        msg = builder.build();
        break;
      case MESSAGE_TYPE_OPTIONS:
        DishRemoteProtos.DeviceOptions.Builder optionsBuilder = DishRemoteProtos.DeviceOptions.newBuilder();
        optionsBuilder.setPreferredRole(DishRemoteProtos.DeviceOptions.RoleType.ROLE_TYPE_OUTPUT);

        DishRemoteProtos.DeviceOptions.Encoding enc = DishRemoteProtos.DeviceOptions.Encoding.newBuilder()
          .setType(DishRemoteProtos.DeviceOptions.EncodingType.ENCODING_TYPE_HEXADECIMAL)
          .setSymbolLength(4)
          .build();
        optionsBuilder.addInputEncodings(enc);
        optionsBuilder.addOutputEncodings(enc);

        msg = optionsBuilder.build();
        break;
      case MESSAGE_TYPE_CONFIGURATION:
        DishRemoteProtos.DeviceConfiguration.Builder configBuilder = DishRemoteProtos.DeviceConfiguration.newBuilder();
        configBuilder.setClientRole(DishRemoteProtos.DeviceOptions.RoleType.ROLE_TYPE_OUTPUT);

        DishRemoteProtos.DeviceOptions.Encoding config_enc = DishRemoteProtos.DeviceOptions.Encoding.newBuilder()
          .setType(DishRemoteProtos.DeviceOptions.EncodingType.ENCODING_TYPE_HEXADECIMAL)
          .setSymbolLength(4)
          .build();
        configBuilder.setEncoding(config_enc);

        msg = configBuilder.build();
        break;
      case MESSAGE_TYPE_SECRET_ACK:
        DishRemoteProtos.SecretAck.Builder secretAck = DishRemoteProtos.SecretAck.newBuilder();
        msg = secretAck.build();
        break;
      default:
        break;
    }

    return msg;
  }

  /**
   * Searches all descendants, not only direct children, and requires exactly one match, so zero or
   * two pairing_req elements both throw.
   */
  private static Element getElementByTagName(Element node, String tagName) {
    NodeList list = node.getElementsByTagName(tagName);
    if (list != null && 1 == list.getLength()) {
      return (Element)list.item(0);
    } else {
      throw new IllegalStateException(String.format("Failed to find node %s", tagName));
    }
  }

  private static String GetNodeValueAsString(Element node, String tagName) {
    NodeList list = node.getElementsByTagName(tagName);
    if (list != null && 1 == list.getLength()) {
      return list.item(0).getFirstChild().getNodeValue();
    } else {
      throw new IllegalStateException(String.format("Failed to find node %s", tagName));
    }
  }

  private static int GetNodeValueAsInt(Element node, String tagName) {
    return Integer.parseInt(GetNodeValueAsString(node, tagName), 10);
  }

  private static Document ReadXml(InputStream stream, int contentLength) throws SAXException, IOException, ParserConfigurationException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setValidating(false);
    dbf.setIgnoringComments(false);
    dbf.setIgnoringElementContentWhitespace(true);
    dbf.setNamespaceAware(true);

    DocumentBuilder db = dbf.newDocumentBuilder();
    db.setEntityResolver(new NullResolver());

    // The parser reads through ForkedStream capped at contentLength, and the captured text is
    // logged only after parsing ends, so the log shows what the parser consumed.
    ForkedStream forked = new ForkedStream(null, stream, contentLength);

    Document doc = db.parse(forked);
    Logger.Log.v(LOG_TAG, "Parsed Document From: %s", forked.toString());

    return doc;
  }
}
