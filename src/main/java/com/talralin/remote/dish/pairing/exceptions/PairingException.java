/*
 * Checked exception for pairing failures whose message is built by String.format from a format
 * string and its arguments.
 */
package com.talralin.remote.dish.pairing.exceptions;

public class PairingException extends Exception {
    public PairingException(String fmt, Object... args) {
        super(String.format(fmt, args));
    }
}
