package com.talralin.remote.dish.pairing;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

public class PairingHelpers {
    // Helper functions to convert big-endian byte arrays
    public static final int BigEndianBytesToInt(byte[] bArray) {
        int ret = 0;
        ret |= bArray[0] << 24;
        ret |= (bArray[1] & 0xff) << 16;
        ret |= (bArray[2] & 0xff) << 8;
        ret |= bArray[3] & 0xff;
        return ret;
    }

    // Converts a 4 byte big-endian ("network" order) array to an unsigned value held in a long

    public static final long BigEndianBytesToLong(byte[] bArray) {
        // Masking each byte with 0xff keeps the result unsigned. For example, FF FF FF FF gives
        // 4294967295. At least four bytes are required.
        long ret = 0;
        ret = (ret | (long) bArray[0] & 0xff) << 8;
        ret = (ret | (long) bArray[1] & 0xff) << 8;
        ret = (ret | (long) bArray[2] & 0xff) << 8;
        ret = (ret | (long) bArray[3] & 0xff);
        return ret;
    }

    /**
     * Takes a positive int and returns it as a 4 byte long array.
     *
     * @param i The integer to return
     * @return The 4 byte byte array
     */
    public static final byte[] intToBigEndianIntBytes(int i) {
        int index = 0;
        byte[] result = new byte[4];

        // For example, 300 gives 00 00 01 2C.
        result[index++] = (byte) ((i >> 24) & 0xFF);
        result[index++] = (byte) ((i >> 16) & 0xFF);
        result[index++] = (byte) ((i >> 8) & 0xFF);
        result[index++] = (byte) (i & 0xFF);
        return result;
    }

    // Helper to remove the null bytes at the beginning of the big integer the be added to the message hash
    public static byte[] removeLeadingNullBytes(byte[] inBytes) {
        // BigInteger.toByteArray adds a zero sign byte when the top bit is set. For example, a
        // 2048-bit modulus comes back as 257 bytes and is trimmed to 256. All-zero input returns
        // an empty array. Input without leading zeros is returned as the same array.
        int nullCount = 0;

        while (nullCount < inBytes.length && inBytes[nullCount] == 0) {
            nullCount++;
        }

        if (nullCount > 0) {
            byte[] temp = new byte[inBytes.length - nullCount];
            System.arraycopy(inBytes, nullCount, temp, 0, (inBytes.length - nullCount));
            inBytes = temp;
        }

        return inBytes;
    }

    /**
     * Gamma should be the first half of the input array
     * Nonce should be the second half of the input array
     * Alpha is 32 bytes in length
     */

    public static boolean checkGamma(byte[] secret, Certificate clientCertificate, Certificate serverCertificate) throws NoSuchAlgorithmException {
        // Gamma is rebuilt from the secret's second half and compared against the whole secret, so
        // both halves must match.
        byte[] nonce = extractNonce(secret);
        byte[] gamma = getGamma(nonce, clientCertificate, serverCertificate);

        return Arrays.equals(secret, gamma);
    }

    public static byte[] extractNonce(byte[] secret) {
        // Check that the length of the secret is even and >= 2
        //  sanity checking FTW
        if (secret.length < 2 || secret.length % 2 != 0) {
            throw new IllegalArgumentException();
        }

        // For example, an 8-byte secret yields bytes 4..7 as the nonce.
        int nonceLength = secret.length / 2;
        byte[] nonce = new byte[nonceLength];
        System.arraycopy(secret, nonceLength, nonce, 0, nonceLength);

        return nonce;
    }

    /**
     * returns the SHA-256 Hash of publicKeyClientModulus, publicKeyClientExponent, publicKeyServerModulus, publicKeyServerExponent, nonce
     * as the calculated alpha (32 byte array)
     */
    public static byte[] getAlpha(byte[] nonce, Certificate clientCertificate, Certificate serverCertificate) throws NoSuchAlgorithmException {
        PublicKey clientPublicKey = clientCertificate.getPublicKey();
        PublicKey serverPublicKey = serverCertificate.getPublicKey();

        if (!(clientPublicKey instanceof RSAPublicKey) || !(serverPublicKey instanceof RSAPublicKey)) {
            throw new IllegalArgumentException("Polo only supports RSA public keys");
        }

        clientPublicKey = (RSAPublicKey) clientPublicKey;
        serverPublicKey = (RSAPublicKey) serverPublicKey;

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] publicKeyClientModulus = ((RSAPublicKey) clientPublicKey).getModulus().abs().toByteArray();
        byte[] publicKeyClientExponent = ((RSAPublicKey) clientPublicKey).getPublicExponent().abs().toByteArray();
        byte[] publicKeyServerModulus = ((RSAPublicKey) serverPublicKey).getModulus().abs().toByteArray();
        byte[] publicKeyServerExponent = ((RSAPublicKey) serverPublicKey).getPublicExponent().abs().toByteArray();

        // Remove the nulls from the modulus and exponents to be added to the SHA256 hash
        publicKeyClientModulus = removeLeadingNullBytes(publicKeyClientModulus);
        publicKeyClientExponent = removeLeadingNullBytes(publicKeyClientExponent);
        publicKeyServerModulus = removeLeadingNullBytes(publicKeyServerModulus);
        publicKeyServerExponent = removeLeadingNullBytes(publicKeyServerExponent);

        // The update order (client modulus, client exponent, server modulus, server exponent,
        // nonce) defines alpha. Reordering these calls changes the result.
        messageDigest.update(publicKeyClientModulus);
        messageDigest.update(publicKeyClientExponent);
        messageDigest.update(publicKeyServerModulus);
        messageDigest.update(publicKeyServerExponent);
        messageDigest.update(nonce);

        byte[] alpha = messageDigest.digest();

        return alpha;
    }

    /**
     * Builds gamma from the first nonce.length bytes of alpha followed by the nonce
     */
    public static byte[] getGamma(byte[] nonce, Certificate clientCertificate, Certificate serverCertificate) throws NoSuchAlgorithmException {
        byte[] alpha = getAlpha(nonce, clientCertificate, serverCertificate);
        // Alpha is 32 bytes, so a nonce longer than 32 bytes makes the first copy throw.
        byte[] gamma = new byte[nonce.length * 2];
        // For example, with a 4-byte nonce, gamma is alpha[0..3] followed by the nonce.
        System.arraycopy(alpha, 0, gamma, 0, nonce.length);
        System.arraycopy(nonce, 0, gamma, nonce.length, nonce.length);
        return gamma;
    }

    /**
     * Converts a byte array to a hex string
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Signum 1 treats the bytes as unsigned. The width keeps leading zeros, so {0x00, 0x0A}
        // formats with "%04x" as "000a".
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Converts a hex string to a byte array
     */
    public static byte[] hexStringToBytes(String s) {
        if (s == null || s.length() == 0 || s.length() % 2 != 0) {
            throw new IllegalArgumentException("Bad input string.");
        }

        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Both upper- and lowercase hex digits are accepted. Non-hex characters throw
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * (i + 1)), 16);
        }

        return bytes;
    }
}
