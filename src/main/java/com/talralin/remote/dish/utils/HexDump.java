package com.talralin.remote.dish.utils;

/**
 * Hex formatting of protocol bytes.
 */
public final class HexDump {
    private HexDump() {
    }

    /**
     * Two upper-case hex digits for the byte, leading zero kept: 0x0A gives "0A".
     */
    public static String toHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }
}
