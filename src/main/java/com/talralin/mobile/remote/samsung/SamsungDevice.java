/*
 * Sends remote-control commands to a TV over one plain TCP socket. setupSocket connects with a
 * 1000 ms read timeout and then asks for "negotiate", which runs a handshake: a packet carrying
 * this phone's Base64-encoded Wi-Fi IP, MAC address and device name, then a fixed block, then a
 * wait for a reply. Key names from the UI are translated through the static commands table by
 * getActualCommand, and sendString queues literal text for the worker thread.
 * sendCommand(DeviceMessage) frames each message as a little-endian, length-prefixed binary
 * packet, with a text prefix and a Base64 payload, and writes it to _socket. _socket is the shared
 * state: a failed write and teardownSocket both clear it, after which sendCommand returns null and
 * negotiate returns false until setupSocket opens a new one.
 */
package com.talralin.mobile.remote.samsung;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;

import com.talralin.remote.DeviceSettingsFragment;
import com.talralin.remote.KeyAction;
import com.talralin.remote.KeyCode;
import com.talralin.remote.Logger;
import com.talralin.remote.NetworkDevice;
import com.talralin.remote.ui.TalraLinRemoteUI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class SamsungDevice extends NetworkDevice {

    private static final String LOG_TAG = SamsungDevice.class.getName();
    /**
     * Formatted into the text prefix of every key packet; literal strings use an empty model
     * instead.
     */
    private String _modelName;

    /**
     * Marks the device authenticated from the start; teardownSocket clears the flag, and a
     * negotiate that finds a listener sets it again.
     */
    public SamsungDevice(Context context, String ip, String name, int port) {
        super(context, ip, name, port);
        _authenticated = true;
        _commandDelay = 0.25d;
        _modelName = "generic";
    }

    /**
     * Takes effect on the next key packet, because sendCommand formats the prefix on each call.
     */
    public void setModelName(String model) {
        _modelName = model;
    }

    /**
     * Maps UI key names to the command names sent to the TV, shared by all instances and filled
     * once in the static block. Keys are case-sensitive, so "Record" and "RECORD" are separate
     * entries.
     */
    private static HashMap<String, String> commands = new HashMap<String, String>();

    static {
        commands.put("MENU", "KEY_MENU");
        // Several UI names map to one code, such as MENU and HOME here, or Audio and RECALL below.
        commands.put("HOME", "KEY_MENU");

        commands.put("LIVE", "KEY_LIVE");
        commands.put("KEY_1", "KEY_1");
        commands.put("KEY_2", "KEY_2");
        commands.put("KEY_3", "KEY_3");
        commands.put("KEY_4", "KEY_4");
        commands.put("KEY_5", "KEY_5");
        commands.put("KEY_6", "KEY_6");
        commands.put("KEY_7", "KEY_7");
        commands.put("KEY_8", "KEY_8");
        commands.put("KEY_9", "KEY_9");
        commands.put("KEY_0", "KEY_0");
        // The letter entry "C" further down replaces this value, so getActualCommand("C") returns
        // "C", not KEY_CLEAR.
        commands.put("C", "KEY_CLEAR");
        commands.put("Enter", "KEY_ENTER");
        commands.put("CUp", "KEY_CHUP");
        commands.put("CDown", "KEY_CHDOWN");
        commands.put("VUp", "KEY_VOLUP");
        commands.put("VDown", "KEY_VOLDOWN");
        commands.put("DUp", "KEY_UP");
        commands.put("DDown", "KEY_DOWN");
        commands.put("DLeft", "KEY_LEFT");
        commands.put("DRight", "KEY_RIGHT");
        commands.put("DOK", "KEY_ENTER");
        commands.put("Record", "KEY_RECORD");
        commands.put("PLAY", "KEY_PLAY");
        commands.put("PAUSE", "KEY_PAUSE");
        commands.put("FFORWARD", "KEY_FF");
        commands.put("REWIND", "KEY_REWIND");
        commands.put("GUIDE", "KEY_GUIDE");
        commands.put("CONTENT", "KEY_CONTENTS");
        commands.put("EXIT", "KEY_EXIT");
        commands.put("INFO", "KEY_INFO");
        commands.put("zoom", "KEY_ZOOM");
        commands.put("ALPHA_A", "KEY_RED");
        commands.put("ALPHA_B", "KEY_GREEN");
        commands.put("ALPHA_C", "KEY_YELLOW");
        commands.put("ALPHA_D", "KEY_BLUE");
        commands.put("RETURN", "KEY_RETURN");
        commands.put("BACK", "KEY_RETURN");

        commands.put("Mute", "KEY_MUTE");
        commands.put("Audio", "KEY_PRECH");
        commands.put("Subtitle", "KEY_PLUS100");
        commands.put("RECALL", "KEY_PRECH");

        commands.put("CH-LIST", "KEY_CH_LIST");
        commands.put("RETURN", "KEY_RETURN");

        commands.put("MEDIAP", "KEY_W_LINK");
        commands.put("INTERNET", "KEY_RSS");
        commands.put("CAPTION", "KEY_CAPTION");
        commands.put("PSIZE", "KEY_PICTURE_SIZE");
        commands.put("MTS", "KEY_MTS");
        commands.put("SOURCE", "KEY_SOURCE");
        commands.put("TOOLS", "KEY_TOOLS");
        commands.put("POWER", "KEY_POWER");
        commands.put("HOTAPPS", "KEY_ZOOM1");

        // Letters and punctuation map to themselves. This only makes getActualCommand return
        // non-null for them; sendCommand(String) still skips them because each value is one
        // character long.
        commands.put("A", "A");
        commands.put("B", "B");
        commands.put("C", "C");
        commands.put("D", "D");
        commands.put("E", "E");
        commands.put("F", "F");
        commands.put("G", "G");
        commands.put("H", "H");
        commands.put("I", "I");
        commands.put("J", "J");
        commands.put("K", "K");
        commands.put("L", "L");
        commands.put("M", "M");
        commands.put("N", "N");
        commands.put("O", "O");
        commands.put("P", "P");
        commands.put("Q", "Q");
        commands.put("R", "R");
        commands.put("S", "S");
        commands.put("T", "T");
        commands.put("U", "U");
        commands.put("V", "V");
        commands.put("W", "W");
        commands.put("X", "X");
        commands.put("Y", "Y");
        commands.put("Z", "Z");

        commands.put("a", "a");
        commands.put("b", "b");
        commands.put("c", "c");
        commands.put("d", "d");
        commands.put("e", "e");
        commands.put("f", "f");
        commands.put("g", "g");
        commands.put("h", "h");
        commands.put("i", "i");
        commands.put("j", "j");
        commands.put("k", "k");
        commands.put("l", "l");
        commands.put("m", "m");
        commands.put("n", "n");
        commands.put("o", "o");
        commands.put("p", "p");
        commands.put("q", "q");
        commands.put("r", "r");
        commands.put("s", "s");
        commands.put("t", "t");
        commands.put("u", "u");
        commands.put("v", "v");
        commands.put("w", "w");
        commands.put("x", "x");
        commands.put("y", "y");
        commands.put("z", "z");

        commands.put("0", "0");
        commands.put("`", "`");
        commands.put("~", "~");
        commands.put("!", "!");
        commands.put("@", "@");
        commands.put("#", "#");
        commands.put("$", "$");
        commands.put("%", "%");
        commands.put("^", "^");
        commands.put("&", "&");
        commands.put("*", "*");
        commands.put("(", "(");
        commands.put(")", ")");
        commands.put("-", "-");
        commands.put("_", "_");
        commands.put("=", "=");
        commands.put("+", "+");
        commands.put("[", "[");
        commands.put("{", "{");
        commands.put("]", "]");
        commands.put("}", "}");
        commands.put("\\", "\\");
        commands.put("|", "|");
        commands.put(";", ";");
        commands.put(":", ":");
        commands.put(",", ",");
        commands.put("<", "<");
        commands.put(".", ".");
        commands.put("'", "'");
        commands.put("\"", "\"");
        commands.put("/", "/");
        commands.put("?", "?");

        // The remote's digit, stop, record, dash and favourite-channel keys.
        for (int digit = 0; digit <= 9; digit++) {
            // Runs after the literal entries, so "0" ends up as KEY_0 rather than "0"; "1" to "9"
            // are added only here.
            commands.put(String.valueOf(digit), "KEY_" + digit);
        }
        commands.put("STOP", "KEY_STOP");
        commands.put("RECORD", "KEY_RECORD");
        commands.put("DASH", "KEY_PLUS100");
        commands.put("FAVCH", "KEY_FAVCH");
    }

    /**
     * Returns "negotiate" unchanged, in any letter case, so it never goes through the table. Any
     * other name is looked up exactly, and a name the table lacks gives null: "Power" gives null,
     * while "POWER" gives KEY_POWER.
     */
    @Override
    public String getActualCommand(String cmd) {
        if (!cmd.equalsIgnoreCase("negotiate"))
            return commands.get(cmd);
        else
            return cmd;
    }


    /**
     * %s takes the model name for key packets or an empty string for literal text. With model
     * "generic" the prefix is 27 bytes, and the literal-text prefix is 20 bytes.
     */
    private static final String gCmdHeaderString = "iphone.%s.iapp.samsung";
    /**
     * The leading bytes of a packet: a type byte followed by the two-byte prefix length.
     */
    private static final int HEADER_SIZE = 3;
    /**
     * Used only in size arithmetic; in key packets, the first length field after the prefix holds
     * the payload length plus CMD_PADDING_SIZE.
     */
    private static final int CMD_PADDING_SIZE = 5;
    private static final int IP_ADDRESS_LENGTH = 2;

    /**
     * Frames msg._command exactly as given, without a table lookup, and writes it to _socket.
     * Returns null when there is no socket or the write fails. Otherwise it returns the negotiate
     * result as "success" or "failure", or "success" after a written packet.
     */
    @Override
    public String sendCommand(DeviceMessage msg, final boolean useListener) {
        String cmd = msg._command;

        if (_socket == null) {
            Logger.Log.v(LOG_TAG, "sendCommand being processed on empty socket, how did that happen?");
            return null;
        }

        boolean sent = false;

        // The handshake has its own framing, so it goes to negotiate instead of being wrapped as a
        // key packet.
        if (cmd.equalsIgnoreCase("negotiate")) {
            sent = negotiate();
            return sent ? "success" : "failure";
        }

        String sendCmd = cmd;
        if (sendCmd != null) {
            Logger.Log.v(LOG_TAG, "sendCommand %s actual %s", cmd, sendCmd);
            int oSize = HEADER_SIZE;

            String prefix = (msg._isLiteralString) ? String.format(gCmdHeaderString, "") : String.format(gCmdHeaderString, _modelName);
            byte[] prefixArray = prefix.getBytes();

            oSize += prefixArray.length;
            byte[] utfEncoded = sendCmd.getBytes();
            // The payload is the command's bytes in URL-safe Base64 with no line breaks; the
            // String copy is used only for the log. For "KEY_MENU", 8 bytes become 12 Base64
            // bytes.
            byte[] b64Encoded = Base64.encode(utfEncoded, Base64.NO_WRAP | Base64.URL_SAFE);
            String base64Command = android.util.Base64.encodeToString(utfEncoded, Base64.NO_WRAP | Base64.URL_SAFE);
            Logger.Log.v(LOG_TAG, "sendCommand encoded command " + base64Command);

            // Sized for the key layout. For the literal layout this is one byte more than the
            // packet, which is why the write uses fullSizeOfPacket rather than the whole array.
            ByteBuffer cmdBuffer = ByteBuffer.allocate(oSize + b64Encoded.length + IP_ADDRESS_LENGTH + CMD_PADDING_SIZE);

            // Lengths are stored low byte first.
            short startCommand = (short) prefixArray.length;

            ((Buffer) cmdBuffer).position(0);

            int fullSizeOfPacket;

            if (msg._isLiteralString) {
                // Literal layout: type 1, prefix length, 0, prefix, then payload length + 4, 0, 1,
                // 0, payload length, 0 and the payload; only the low byte of each length is
                // written. For "abc" (4 Base64 bytes) the packet is 3 + 20 + 6 + 4 = 33 bytes.
                fullSizeOfPacket = HEADER_SIZE + prefixArray.length + 4 + b64Encoded.length + 2;

                Logger.Log.v(LOG_TAG, "sending %s to Samsung Device", sendCmd);

                cmdBuffer.put((byte) 1); // command packet 0 for normal
                cmdBuffer.put((byte) (startCommand & 0xff));
                cmdBuffer.put((byte) 0);
                cmdBuffer.put(prefixArray);

                cmdBuffer.put((byte) ((b64Encoded.length + 4) & 0xff));
                cmdBuffer.put((byte) 0);
                cmdBuffer.put((byte) 1);
                cmdBuffer.put((byte) 0);
                cmdBuffer.put((byte) ((b64Encoded.length) & 0xff));
                cmdBuffer.put((byte) 0);
                cmdBuffer.put(b64Encoded);
            } else {
                // Key layout: type 0, two-byte prefix length, prefix, two-byte payload length + 5,
                // three zero bytes, two-byte payload length, payload. With model "generic" and
                // KEY_MENU that is 0,27,0, the 27-byte prefix, 17,0, 0,0,0, 12,0 and 12 payload
                // bytes, for 27 + 10 + 12 = 49 bytes in all.
                fullSizeOfPacket = prefixArray.length + 10 + b64Encoded.length;

                Logger.Log.v(LOG_TAG, "sending %s to Samsung Device", sendCmd);

                cmdBuffer.put((byte) 0);
                cmdBuffer.put((byte) (startCommand & 0xff));
                cmdBuffer.put((byte) (startCommand >> 8));
                cmdBuffer.put(prefixArray);

                startCommand = (short) (b64Encoded.length + CMD_PADDING_SIZE);
                cmdBuffer.put((byte) (startCommand & 0xff));
                cmdBuffer.put((byte) (startCommand >> 8));
                cmdBuffer.put((byte) 0);
                cmdBuffer.put((byte) 0);
                cmdBuffer.put((byte) 0);

                startCommand = (short) (b64Encoded.length);
                cmdBuffer.put((byte) (startCommand & 0xff));
                cmdBuffer.put((byte) (startCommand >> 8));

                cmdBuffer.put(b64Encoded);
            }

            // array() returns the whole backing array; only its first fullSizeOfPacket bytes form
            // the packet.
            byte[] sendArray = cmdBuffer.array();
            OutputStream out = null;
            try {
                out = _socket.getOutputStream();
                out.write(sendArray, 0, fullSizeOfPacket);
                sent = true;
            } catch (IOException e) {
                e.printStackTrace();
                _socket = null;
                return null;
            }
        }

        return sent ? "success" : "failure";
    }

    /**
     * Skips two kinds of name but still reports true for them: names the table does not know, and
     * names whose code is one character long, such as letters and punctuation. Everything else,
     * "negotiate" included, goes to NetworkDevice's sendCommand.
     */
    @Override
    public boolean sendCommand(String command) {
        String actualCommand = getActualCommand(command);
        if (actualCommand == null || 1 == actualCommand.length()) {
            Logger.Log.v(LOG_TAG, "sendCommand, ignoring %s", command);
            return true;
        }
        else
            return super.sendCommand(command);
    }

    /**
     * Queues the text unchanged as a literal message, so sendCommand(DeviceMessage) frames it with
     * the empty-model prefix. It blocks for a millisecond at most and returns true whether or not
     * the text has been sent.
     */
    @Override
    public boolean sendString(String message) {
        Logger.Log.v(LOG_TAG, "sendString(%s)", message);

        DeviceMessage command = new DeviceMessage();
        command._command = message;
        command._isLiteralString = true;

        _workerThread.addCommand(command);

        try {
            // wait 1 ms to response
            synchronized (_threadNotificationObject) {
                _threadNotificationObject.wait(1);
            }
        } catch (InterruptedException e) {
            Logger.Log.v(LOG_TAG, "timed out waiting for command response");
        }

        return true;
    }

    /**
     * Only its length, 3, enters the negotiate buffer size.
     */
    private static final byte[] headerBuffer3 = new byte[]{0, 20, 0};

    /**
     * A 20-byte block written after the negotiate header; the header's length field holds this
     * count.
     */
    private static final byte[] negotiateBlock1 = new byte[]{105, 112, 104, 111, 110, 101, 46, 46, 105, 97, 112, 112, 46, 115, 97, 109, 115, 117, 110, 103};
    /**
     * Written right after the total-size field of the negotiate packet.
     */
    private static final byte[] negotiateSeparator1 = new byte[]{100, 0};
    private static final byte[] negotiateSeparator2 = new byte[]{24, 0};
    /**
     * A 27-byte block sent as a second, fixed packet once the first negotiate packet has been
     * written.
     */
    private static final byte[] negotiateSourceTwo = new byte[]{0, 20, 0, 105, 112, 104, 111, 110, 101, 46, 46, 105, 97, 112, 112, 46, 115, 97, 109, 115, 117, 110, 103, 2, 0, -56, 0};

    /**
     * Writes the two handshake packets and then reads for a reply. Returns false when there is no
     * socket, or when a write or getInputStream fails; otherwise it returns true, whether or not a
     * reply arrived. On success with a listener set, it marks the device authenticated and calls
     * onRemoteReady.
     */
    @Override
    public boolean negotiate() {

        boolean negociated = false;

        if (_socket != null) {
            String macAddress, ipAddress;

            // Starts at 6 bytes and grows by each encoded field's length below.
            int negotiateTest = negotiateSeparator1.length + negotiateSeparator2.length + IP_ADDRESS_LENGTH;
            Logger.Log.v(LOG_TAG, "total %d ns1 %d ns2 %d pad %d", negotiateTest, negotiateSeparator1.length, negotiateSeparator2.length, IP_ADDRESS_LENGTH);

            WifiManager wm = (WifiManager) this._context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wm.getConnectionInfo();

            // Colons become dashes before encoding, so aa:bb:cc:dd:ee:ff is sent as
            // aa-bb-cc-dd-ee-ff.
            macAddress = connectionInfo.getMacAddress().replaceAll(":", "-");
            // Turns WifiInfo's int address into dotted-quad text.
            ipAddress = Formatter.formatIpAddress(connectionInfo.getIpAddress());

            String host = Build.DEVICE;

            byte[] macBytes = macAddress.getBytes();
            byte[] ipAddressBytes = ipAddress.getBytes();

            byte[] encodedIPAddress = Base64.encode(ipAddressBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            String ipEncoded = android.util.Base64.encodeToString(ipAddressBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            negotiateTest += encodedIPAddress.length;
            Logger.Log.v(LOG_TAG, "total %d new %d", negotiateTest, encodedIPAddress.length);

            byte[] encodedMacAddress = Base64.encode(macBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            String macEncoded = android.util.Base64.encodeToString(macBytes, Base64.NO_WRAP | Base64.URL_SAFE);
            negotiateTest += encodedMacAddress.length;
            Logger.Log.v(LOG_TAG, "total %d new %d", negotiateTest, encodedMacAddress.length);


            byte[] encodedHost = Base64.encode(host.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

            String hostEncoded = android.util.Base64.encodeToString(host.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            negotiateTest += encodedHost.length;
            Logger.Log.v(LOG_TAG, "total %d new %d", negotiateTest, encodedHost.length);

            Logger.Log.v(LOG_TAG, "negotiate using macAddress:" + macAddress + " ipAddress:" + ipAddress + " host:" + host);
            Logger.Log.v(LOG_TAG, "encoded " + macEncoded + " " + ipEncoded + " " + hostEncoded);


            int oSize = negotiateBlock1.length + negotiateTest + headerBuffer3.length + 4;
            ByteBuffer dataBuffer = ByteBuffer.allocate(oSize);

            ((Buffer) dataBuffer).position(0);

            //HEADER
            dataBuffer.put((byte) 0);
            short startCommand = (short) negotiateBlock1.length;
            dataBuffer.put((byte) (startCommand & 0xff));
            dataBuffer.put((byte) (startCommand >> 8));

            //Header2
            dataBuffer.put(negotiateBlock1);

            //Total packet size
            startCommand = (short) (negotiateTest + 2);
            // The total field counts everything after it: with the sizes above it holds 56, which
            // is the 2-byte separator plus three fields of 2 + length.
            dataBuffer.put((byte) (startCommand & 0xff));
            dataBuffer.put((byte) (startCommand >> 8));

            //Separator
            dataBuffer.put(negotiateSeparator1);

            //IPAddress
            startCommand = (short) encodedIPAddress.length;
            dataBuffer.put((byte) (startCommand & 0xff));
            dataBuffer.put((byte) (startCommand >> 8));
            dataBuffer.put(encodedIPAddress);

            //EncodedMacAddress
            startCommand = (short) encodedMacAddress.length;
            dataBuffer.put((byte) (startCommand & 0xff));
            dataBuffer.put((byte) (startCommand >> 8));
            dataBuffer.put(encodedMacAddress);

            //Host name
            startCommand = (short) encodedHost.length;
            dataBuffer.put((byte) (startCommand & 0xff));
            dataBuffer.put((byte) (startCommand >> 8));
            dataBuffer.put(encodedHost);

            byte[] sendData = dataBuffer.array();
            InputStream inFromS = null;
            OutputStream out = null;
            try {
                Logger.Log.v(LOG_TAG, "Negotiate Date Length %d", sendData.length);
                out = _socket.getOutputStream();
                // The buffer is filled to its end, so the whole array is the packet.
                out.write(sendData);

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // poll for a response, at most 20 attempts one second apart
            int limit = 20;

            try {
                inFromS = _socket.getInputStream();
                Logger.Log.v(LOG_TAG, "Writing second negotiate block");
                out = _socket.getOutputStream();
                out.write(negotiateSourceTwo);
                // Each pass reads up to 100 bytes, and only a read longer than 20 bytes counts as
                // a reply and ends the loop. If the socket has a read timeout, as setupSocket
                // sets, a read with no data throws and also ends the loop. A read of -1 or a short
                // read waits a second and tries again, for up to 20 passes.
                while (limit-- > 0) {
                    byte[] dataBlock = new byte[100];
                    try {
                        int readSize = inFromS.read(dataBlock);
                        if (20 < readSize) {
                            // Bytes 1 and 2 give the reply length, low byte first. Byte 1 is
                            // sign-extended, so values of 128 and up give a negative size, which
                            // the check below then replaces.
                            short size = (short)dataBlock[1];
                            size |= (short)dataBlock[2] << 8;
                            // Keeps the copy inside what was read: with 40 bytes read and a stated
                            // length of 50, size becomes 37 and bytes 3 to 39 are copied.
                            if (size < 0 || size > readSize - 3) {
                                size = (short) (readSize - 3);
                            }

                            // One spare zero byte stays at the end of the logged text.
                            byte[] resultData = new byte[size +1];
                            System.arraycopy(dataBlock, 3, resultData, 0, size);
                            Logger.Log.v(LOG_TAG, "read %d %s from socket", size, new String(resultData));
                            break;
                        }
                    }catch (IOException e)
                    {
                        Logger.Log.v(LOG_TAG, "socket read failed");
                        e.printStackTrace();
                        break;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            Logger.Log.v(LOG_TAG, "negotiate countdown " + limit);
            // Reaching here counts as negotiated, even when the loop ended without a reply.
            negociated = true;
        } else
            Logger.Log.v(LOG_TAG, "No socket initialized");

        // With no listener, _authenticated is left as it was and no ready event is sent; the same
        // log line also appears when there was no socket.
        if (negociated && getListener() != null) {
            Logger.Log.v(LOG_TAG, "negotiate, notifying listener remote is ready");
            _authenticated = true;
            getListener().onRemoteReady(this);
        } else
            Logger.Log.v(LOG_TAG, "no listener, how did we get here");

        return negociated;
    }

    /**
     * Tests by running the full handshake on the current socket, so the test fails when no socket
     * is open.
     */
    @Override
    public Boolean testConnection() {
        return negotiate();
    }

    /**
     * Returns true whatever NetworkDevice's openDevice reports.
     */
    @Override
    public boolean openDevice() {
        super.openDevice();
        return true;
    }

    /**
     * _socket is cleared even if close throws, so the next setupSocket connects afresh.
     */
    @Override
    public void teardownSocket() {
        Logger.Log.v(LOG_TAG, "teardownSocket");
        try {
            if (_socket != null) {
                Logger.Log.v(LOG_TAG, "teardownSocket %s", _socket.getInetAddress().toString());

                _authenticated = false;

                _socket.close();
            }
        } catch (IOException e) {
            com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
        }

        _socket = null;
    }

    /**
     * Returns true at once when a socket already exists, without checking it, and returns false
     * for a null _address. Otherwise it connects, sends "negotiate" through sendCommand(String)
     * and marks the device active. A failed connect leaves _socket null, sets _status to -2 for a
     * refused connection or -1 for other I/O errors, and returns false.
     */
    @Override
    protected boolean setupSocket() {

        boolean result = false;
        Logger.Log.v(LOG_TAG, "setupSocket " + _address);

        if (_socket != null) {
            result = true;
        } else if (_address != null) {
            int port = _port;

            String ipAddr;
            int index = _address.indexOf(':');
            if (-1 != index) {
                ipAddr = _address.substring(0, index);
                String portString = _address.substring(index + 1).trim();
                port = Integer.parseInt(portString);
            } else {
                ipAddr = _address;
            }


            Inet4Address inetAddress;
            try {
                // A name that resolves to an IPv6 address fails the Inet4Address cast, and the
                // general catch turns that into a false result.
                inetAddress = (Inet4Address) Inet4Address.getByName(ipAddr);
            } catch (UnknownHostException e1) {
                com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e1);
                return result;
            } catch (Exception generalException) {
                com.talralin.android.logging.Logger.Log.logException(LOG_TAG, generalException);
                return result;
            }

            SocketAddress socketAddress = new InetSocketAddress(inetAddress, port);
            _socket = new Socket();

            try {
                // Reads time out after 1000 ms, which bounds each read in negotiate; connect
                // itself has no timeout here.
                _socket.setTcpNoDelay(true);
                _socket.setSoTimeout(1000);
                _socket.connect(socketAddress);
                // Sent once the connection is up; _active is set without checking the negotiate
                // result.
                sendCommand("negotiate");

                _active = true;
                result = true;
            } catch (ConnectException ce) {
                _status = -2;
                _active = false;

                _socket = null;
                com.talralin.android.logging.Logger.Log.logException(LOG_TAG, ce);
            } catch (IOException e) {
                _active = false;

                _socket = null;
                _status = -1;
                com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
            }

            Logger.Log.v(LOG_TAG, "before");
            if (_socket != null)
                if (!_socket.isConnected()) {
                    Logger.Log.v(LOG_TAG, "failed to connect to %s %d", ipAddr, port);
                }
            Logger.Log.v(LOG_TAG, "after");
        }
        return result;
    }

    private static TalraLinRemoteUI _samsungRemoteManager = null;

    /**
     * Creates the remote UI manager on first use and hands the same instance to every device of
     * this class.
     */
    private static TalraLinRemoteUI getRemoteActivity() {
        if (_samsungRemoteManager == null)
            _samsungRemoteManager = new SamsungRemoteManager();

        return _samsungRemoteManager;
    }

    @Override
    public TalraLinRemoteUI getRemoteUIActivity() {
        return getRemoteActivity();
    }

    /**
     * Gives a plain DeviceSettingsFragment, a new one on each call.
     */
    @Override
    public DeviceSettingsFragment getDeviceSettingsUI() {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        return fragment;
    }

    @Override
    public boolean supportsVolumeControl() {
        return true;
    }

    @Override
    public void connect() {

    }

    @Override
    public void pair() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void sendKeyCode(KeyCode keyCode, KeyAction keyAction) {

    }

    @Override
    public void flingUrl(String url) {

    }

    @Override
    public void play(String channelId) {

    }

    @Override
    public void getRecordings() {

    }

    @Override
    public void setSecret(String secret) {

    }

    @Override
    public void getChannels() {

    }

    @Override
    public void ping() {

    }
}
