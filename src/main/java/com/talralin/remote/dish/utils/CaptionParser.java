/*
 * Extracts line-21 closed caption text from the first chunk of an MPEG-2 or MPEG-4/AVC stream.
 * decodeCaption reads at most CC_BUFFER_SIZE bytes and picks the format by looking for the MPEG-2
 * user data start code near the start of the buffer. It then repeatedly finds start codes and
 * hands each following packet to decodeMpeg2Caption or decodeMpeg4Caption, which return the
 * position where scanning resumes. Both decoders pass byte pairs to decodeLine21Data. That method
 * appends printable characters to mCaptionBuffer and moves the text into the result list when a
 * channel-1 control code arrives. mCaptionBuffer and mChannel persist between calls, so a line
 * started in one chunk can finish in a later one.
 */
package com.talralin.remote.dish.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CaptionParser {
    private static final byte[] MPEG2_USER_DATA_START_CODE = {0,0,1,(byte)178};
    private static final byte[] MPEG4_AVC_NAL_START_CODE = {0,0,1,6};

    private static final int START_CODE_LEN = 4;
    private static final int START_CODE_SCAN_RANGE = 20;

    private static final int MIN_VALID_LEN = 8;

    /**
     * Used as an index into a NAL unit, this is the number of bytes to skip
     * between the start code and the closed caption count byte.
     */
    private static final int NAL_UNIT_HEADER_LEN = 7;

    private static final int CC_BUFFER_SIZE = 4096;

    private static final byte VALID_CC_FLAG = (byte) 0xFC;

    /**
     * Length of one closed caption data packet: a flag byte and two data bytes.
     */
    private static final int CC_DATA_PACKET_LEN = 3;

    private static final int USER_DATA_TYPE_CAPTION = 9;

    /**
     * Stays 0 until the first control pair is seen, so caption text before any control code is
     * dropped. After that it follows the channel of the last control code.
     */
    private int mChannel = 0;

    private static final byte START_OF_PRINTABLE_CHAR = 0x20;

    private StringBuffer mCaptionBuffer;


    public CaptionParser() {
        mCaptionBuffer = new StringBuffer();
    }

    /**
     * Parses the closed captioning data located within an mp2/mp4/3gpp stream.
     * @param fd the {@link InputStream} for the stream
     * @throws IOException if there is a problem reading the stream
     * @return lines of captions
     */
    public List<String> decodeCaption(InputStream fd)
            throws IOException {

        List<String> lines = new ArrayList<String>();
        byte[] tempBuffer = new byte[CC_BUFFER_SIZE];

        int themOffset;

        // Only one read is made, so bytes beyond what this single read returns are never parsed.
        int ret = fd.read(tempBuffer);

        // At end of stream read returns -1, not 0. Then every scan limit is negative, no start
        // code is found, and the list also comes back empty.
        if (ret == 0) {
            return lines;
        }

        // if we find a "usr data" start code within from offset 0 to
        // START_CODE_SCAN_RANGE, assume this stream has MPEG2 captions
        if (findStartCode(tempBuffer, START_CODE_SCAN_RANGE, 0, MPEG2_USER_DATA_START_CODE) > 0) {
            themOffset = 0;
            // Each pass resumes from the position the decoder returned. Scanning stops when no
            // start code remains (-1) or when fewer than START_CODE_LEN bytes are left.
            do {
                themOffset = findStartCode(tempBuffer, ret, themOffset, MPEG2_USER_DATA_START_CODE);

                if (themOffset > 0) {
                    themOffset = decodeMpeg2Caption(tempBuffer, ret, themOffset, mCaptionBuffer,
                            lines);
                }
            } while (themOffset < (ret-START_CODE_LEN) && themOffset > 0);
        } else {
            // stream has MPEG4/3GPP type captions
            themOffset = 0;
            do {
                themOffset = findStartCode(tempBuffer, ret, themOffset, MPEG4_AVC_NAL_START_CODE);

                if (themOffset > 0) {
                    themOffset = decodeMpeg4Caption(tempBuffer, ret, themOffset, mCaptionBuffer,
                            lines);
                }
            } while (themOffset < (ret-START_CODE_LEN) && themOffset > 0);
        }

        return lines;
    }

    /*
     * Seek through the input buffer looking for occurrences of the
     * 'startcode' byte string. Returns the position immediately after the
     * startcode if it is found, -1 otherwise.
     */
    private static int findStartCode(byte[] tempBuffer, int limit, int offset, byte[] startcode) {
        // don't scan on boundaries
        for (int i = offset; i < limit - START_CODE_LEN; i++) {
            // i stops at limit - START_CODE_LEN - 1, so a start code ending on the last byte of
            // the data is not matched. With limit 20, the last index tried is 15.
            if (tempBuffer[i] == startcode[0] && tempBuffer[i + 1] == startcode[1] &&
                    tempBuffer[i + 2] == startcode[2] && tempBuffer[i + 3] == startcode[3]) {
                // you found the + 4 bytes!
                return i + START_CODE_LEN;
            }
        }

        return -1;
    }

    /**
     * Walks the user data records that start at offset, each made of a count byte, a type byte and
     * count data bytes. Only records of type USER_DATA_TYPE_CAPTION are decoded: the first byte
     * pair always, and a second pair when count is 4. For bytes 4, 9, a, b, c, d both pairs are
     * decoded and i advances by 6. A count of zero, or a count byte of 128 or more (read as
     * negative), ends the walk. The return is one past where it stopped.
     */
    int decodeMpeg2Caption(byte[] tempBuffer, int limit, int offset,
            StringBuffer ccBuffer, List<String> lines) {
        int i = offset;

        while (i < (limit - START_CODE_LEN)) {
            int count = tempBuffer[i];
            if (count <= 0)
                break; // we dont have the full pkt

            byte field = tempBuffer[i + 1];

            // if this is closed caption data (field == 9), process
            // the closed caption byte pairs
            if (field == USER_DATA_TYPE_CAPTION) {
                decodeLine21Data(tempBuffer[i + 2], tempBuffer[i + 3], ccBuffer, lines);

                // handle a second byte pair
                if (count == 4 && i < (limit - START_CODE_LEN - 2)) {
                    decodeLine21Data(tempBuffer[i + 4], tempBuffer[i + 5], ccBuffer, lines);
                }
            }

            // skip the count byte, the type byte and count data bytes
            i += count + 2;
        }

        return i + 1;

    }

    /**
     * Reads the caption payload after an MPEG4_AVC_NAL_START_CODE. byteCount comes from the byte
     * at offset + 1, and the packet count from the low five bits of the byte at offset +
     * NAL_UNIT_HEADER_LEN. The 3-byte packets start two bytes later. Returns one past the last
     * packet, or offset + 10 when the header fails the size checks, so the caller always moves
     * forward.
     */
    int decodeMpeg4Caption(byte[] tempBuffer, int limit, int offset,
            StringBuffer ccBuffer, List<String> lines) {
        int i;

        int startIndex = offset;
        int byteCount, ccCount;
        int idx = (startIndex + NAL_UNIT_HEADER_LEN);

        // There is too little data for the header. Returning limit makes the caller's loop
        // condition fail, which ends the scan.
        if (idx >= limit) {
            return limit;
        }

        byteCount = tempBuffer[startIndex + 1];
        ccCount = tempBuffer[idx];
        ccCount = ccCount & 0x1F;
        // skip the count byte and the byte following it
        idx += 2;

        // Rejects headers whose packets cannot fit. With ccCount 2 the packets need 6 bytes, so
        // byteCount must lie between 14 and limit, and limit must be at least 14. Bytes are
        // signed, so a byteCount byte of 128 or more is negative and fails.
        boolean valid = (CC_DATA_PACKET_LEN * ccCount <= (limit - MIN_VALID_LEN)) &&
                     (byteCount <= limit && byteCount >= (CC_DATA_PACKET_LEN * ccCount + MIN_VALID_LEN));
        if (valid) {
            // Stops early if a packet would run past limit. A packet whose flag byte is not
            // VALID_CC_FLAG is skipped but still consumed.
            for (i = 0; i < ccCount && i < (limit - CC_DATA_PACKET_LEN)
                    && idx + CC_DATA_PACKET_LEN <= limit; i++) {
                boolean valid2 = (tempBuffer[idx] == VALID_CC_FLAG);
                if (valid2) {
                    decodeLine21Data(tempBuffer[idx + 1], tempBuffer[idx + 2], ccBuffer, lines);
                }
                idx += CC_DATA_PACKET_LEN;
            }

            idx++;
        }
        else {
            idx++;
        }

        return idx;
    }

    /**
     * Clears the top bit of both bytes. A first byte of 0x10 to 0x17 is then treated as a
     * channel-1 control pair, and 0x18 to 0x1F as a channel-2 control pair.
     */
    void decodeLine21Data(byte ccData1, byte ccData2, StringBuffer ccBuffer, List<String> lines) {
        char ch1 = (char) (ccData1 & 0x7F);
        char ch2 = (char) (ccData2 & 0x7F);

        // check for channel change
        if (ch1 >= 0x10 && ch1 <= 0x17) {
            mChannel = 1;

            // A backspace pair removes the last buffered character. Any other channel-1 control
            // pair ends the current line and adds it to lines only if text is buffered, so
            // repeated control pairs produce no empty lines.
            if (ch1 == 0x14 && ch2 == 0x21) {
                // this is a backspace character, so just remove the last
                // character in the ccString
                if (ccBuffer.length() > 0) {
                    ccBuffer.setLength(ccBuffer.length()-1);
                }
            } else if (ccBuffer.length() > 0) {
                // flush the buffer and queue the string
                lines.add(ccBuffer.toString());
                ccBuffer.setLength(0);
            }
            return;
        }

        // for now only allow channel 1
        if (ch1 >= 0x18 && ch1 <= 0x1F) {
            // Channel-2 control pairs only switch the mode. Later text pairs are ignored until a
            // channel-1 control pair arrives.
            mChannel = 2;
            return;
        }

        if (mChannel == 1) {
            // After a channel-1 control pair, the pair 0x48, 0x69 appends "Hi". The second byte is
            // kept only when the first is printable, and values below START_OF_PRINTABLE_CHAR are
            // dropped.
            if (ch1 >= START_OF_PRINTABLE_CHAR) {
                ccBuffer.append(ch1);
                if (ch2 >= START_OF_PRINTABLE_CHAR) {
                    ccBuffer.append(ch2);
                }
            }
        }
    }
}
