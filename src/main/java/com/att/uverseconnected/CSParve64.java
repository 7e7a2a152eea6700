/*
 * Protects a byte buffer whose last 8 bytes hold a 64-bit MAC, and computes 64-bit hashes over
 * such buffers. CS64Encrypt computes the MAC over the whole buffer, passes it through a Parve
 * block step and places it in the trailer. It then runs the BV4 steps over the trailer copy and
 * the body. CS64Decrypt runs the matching steps in reverse order and writes the recovered MAC
 * value back into the trailer. The two hash methods start from a Parve CBC-MAC and XOR it with
 * further 64-bit values from CS64Key or the helper classes.
 */
package com.att.uverseconnected;

import java.math.BigInteger;

class CSParve64 {

	private static int SBOX_SIZE = 256;
	private static int BLK_SIZE = 8;
	private static int CS_BLOCK_SIZE = 4;

	protected static void CS64Decrypt(byte[] blockKey, short[] sbox,
			byte[] inText, int inTextLength) {

		byte[] pMAC = new byte[CS_BLOCK_SIZE * 2];

		// Callers must pass a length that is a multiple of 8: 24 & 7 is 0 and passes, while 20 & 7
		// is 4 and fails; the check only runs when assertions are enabled.
		assert ((inTextLength & (BLK_SIZE - 1)) == 0); /*
														 * division by power of
														 * 2 is bitmask
														 */

		System.arraycopy(inText, inTextLength - CS_BLOCK_SIZE * 2, pMAC, 0,
				CS_BLOCK_SIZE * 2);

		// The trailer is undone before the Parve block step, and the body is undone before the MAC
		// inversion reads it, reversing the encrypt order.
		BV4Key.BV4Key_decrypt(pMAC);

		BV4Key.BV4Crypt_decrypt(inTextLength - CS_BLOCK_SIZE * 2, inText);

		MACHelper.ParveDecryptBlock(blockKey, sbox, pMAC);

		// BigInteger reads the 8 bytes as big-endian two's complement, so longValue returns
		// exactly those 64 bits, even when the top bit is set.
		BigInteger aa = new BigInteger(pMAC);
		long hash = aa.longValue();
		long mac = CS64Key.CS64InvertMac(inText, inTextLength, hash);
		Write_ULong(mac, inText, inTextLength - CS_BLOCK_SIZE * 2);
	}

	protected static void CS64Encrypt(byte[] blockkey, short[] sbox,
			byte[] inText, int inTextLength) {
		assert ((inTextLength & (BLK_SIZE - 1)) == 0); /*
														 * division by power of
														 * 2 is bitmask
														 */

		assert (sbox.length >= SBOX_SIZE);

		// The MAC covers inTextLength / 4 four-byte words, so a 16-byte buffer gives 4 words.
		long mac = CS64Key.CS64ComputeMAC(inText, inTextLength / CS_BLOCK_SIZE);

		byte[] pMac = new byte[CS_BLOCK_SIZE * 2];

		// The MAC is written big-endian into the 8-byte buffer that the block step transforms in
		// place.
		Codec.Write_ULong(mac, pMac, 0);

		MACHelper.ParveEncryptBlock(blockkey, sbox, pMac);

		System.arraycopy(pMac, 0, inText, inTextLength - CS_BLOCK_SIZE * 2,
				CS_BLOCK_SIZE * 2);

		BV4Key.BV4Key_encrypt(pMac);

		BV4Key.BV4Crypt_encrypt(inTextLength - CS_BLOCK_SIZE * 2, inText);
	}

	protected static long CS64Hash(byte[] Key, short[] Sbox, long C, long D,
			long E, byte[] inText, int inTextLength) {
		BigInteger aParveHash = MACHelper.ParveCBCMAC(Key, Sbox, inText,
				inTextLength);

		long aParveHash_as_long = aParveHash.longValue();

		CS64Key ca = new CS64Key();

		ca.CS64Key1(aParveHash, C, D, E);

		// The returned hash is this MAC XOR the low 64 bits of the Parve CBC-MAC.
		long outHash = CS64Key.CS64ComputeMAC(inText, inTextLength / CS_BLOCK_SIZE);

		return (outHash ^ aParveHash_as_long);
	}

	protected static long CS64Parve_Combined(byte[] key, short[] sbox, long c,
			long d, long e, byte[] inText, int inTextLength) {
		assert ((inTextLength & (BLK_SIZE - 1)) == 0); /*
														 * division by power of
														 * 2 is bitmask
														 */

		assert (sbox.length >= SBOX_SIZE);

		BigInteger outHash = MACHelper.ParveCBCMAC(key, sbox, inText,
				inTextLength);

		long outHash_asLong = outHash.longValue();

		// Each stage takes the running hash and is folded in by XOR: first the modular stage (fed
		// the full BigInteger), then word-swap, then reversible.
		long aTempHash = MACHelper.CS64_Modular(inText, inTextLength, outHash,
				c, d, e);

		outHash_asLong ^= aTempHash;

		aTempHash = WordSwapHelper.CS64_WordSwap(inText, inTextLength,
				outHash_asLong);

		outHash_asLong ^= aTempHash;

		aTempHash = ReversibleHelper.CS64_Reversible(inText, inTextLength,
				outHash_asLong);

		// The resets run after the last helper call, so they cannot change the aTempHash used in
		// the return.
		WordSwapHelper.reset();
		ReversibleHelper reversibleHelper = new ReversibleHelper();
		reversibleHelper.reset();

		return (outHash_asLong ^ aTempHash);
	}

	/**
	 * Big-endian store of all 64 bits; dest needs 8 bytes from offset, e.g. 0x0102030405060708
	 * becomes bytes 01 02 03 04 05 06 07 08.
	 */
	protected static void Write_ULong(long n, byte[] dest, int offset) {

		dest[offset++] = (byte) (n >> 56);

		dest[offset++] = (byte) (n >> 48);

		dest[offset++] = (byte) (n >> 40);

		dest[offset++] = (byte) (n >> 32);

		dest[offset++] = (byte) (n >> 24);

		dest[offset++] = (byte) (n >> 16);

		dest[offset++] = (byte) (n >> 8);

		dest[offset] = (byte) n;
	}

}
