/*
 * Encrypts, decrypts and signs messages exchanged with a set-top box or companion server, using
 * CSParve64 routines that work on 8-byte blocks. The constructor must run first. It fills the
 * static id, key and address bytes and computes the static Hash from the chosen key set, and every
 * later call reads that shared state, so a new Codec replaces it for all instances. Encode frames
 * a string as a 4-byte big-endian length, the UTF-8 payload, zero padding and the 8-byte Hash,
 * then encrypts it in place; Decode reverses that. GenerateSignature hashes sequence, length,
 * address and id into a 32-character uppercase hex string.
 */
package com.att.uverseconnected;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
* This class provides methods for encoding and decoding of communications with a
* <code>SetTopBox</code> or companion server.
*/
class Codec {
	private final static String TAG = "Codec";

	
	// V1 key constants
	private final static int CSH64Key1_Default = 1206402005;
	/**
	 * The constructor's long literal for V1 key 2 equals this int read as unsigned: -1876382729 +
	 * 4294967296 = 2418584567; key 3 follows the same rule.
	 */
	private final static int CSH64Key2_Default = -1876382729;
	private final static int CSH64Key3_Default = -430474227;
	
	// V2 key constants
	private final static int CH64Key1_Custom = 1921797534;
	/**
	 * As with V1, the constructor's long literals for keys 2 and 3 are these ints read as
	 * unsigned, e.g. -26171020 + 4294967296 = 4268796276.
	 */
	private final static int CH64Key2_Custom = -26171020;
	private final static int CH64Key3_Custom = -1406160137;

	// keys
	protected static byte[] id;
	/**
	 * Static, so shared by every Codec: each constructor call overwrites id, key and addressBytes,
	 * and the static Encrypt and Decrypt always read the latest key.
	 */
	protected static byte[] key;
	protected static byte[] addressBytes;
	
	// keys
	protected String companionId;
	protected String companionKey;

	// object config
	protected static long Hash;
	/**
	 * Hash is static and set by each construction; Encode writes it as the last 8 bytes of every
	 * frame. The three instance keys are longs so that the V1 and V2 values above 2^31 keep their
	 * unsigned size.
	 */
	private long CSH64Key1, CSH64Key2, CSH64Key3;

	/**
	 * Passed to every CSParve64 call here; final fixes only the reference, so the entries can
	 * still be written and every instance shares them.
	 */
	protected static final short[] SBox = {
		48, 179, 102, 100, 0, 1, 0, 0,
		18, 112, 89, 255, 158, 237, 151, 7,
		201, 249, 254, 152, 232, 21, 90, 96,
		183, 210, 187, 12, 165, 236, 200, 135,
		8, 226, 155, 239, 93, 110, 121, 35,
		135, 95, 239, 165, 170, 47, 156, 99,
		135, 43, 119, 196, 126, 199, 226, 134,
		160, 190, 53, 136, 23, 49, 195, 211,
		186, 140, 88, 146, 104, 218, 249, 178,
		149, 135, 211, 11, 107, 131, 155, 175,
		143, 125, 17, 111, 201, 149, 13, 177,
		91, 125, 187, 104, 239, 94, 243, 124,
		33, 46, 36, 214, 0, 130, 55, 72,
		45, 55, 4, 183, 39, 250, 120, 97,
		225, 13, 214, 113, 216, 229, 12, 3,
		52, 251, 164, 33, 113, 117, 57, 67,
		85, 249, 41, 10, 4, 173, 70, 31,
		20, 159, 110, 84, 199, 141, 16, 224,
		176, 250, 136, 0, 72, 35, 85, 210,
		117, 15, 121, 36, 129, 131, 86, 76,
		46, 243, 53, 161, 133, 204, 3, 164,
		118, 42, 235, 222, 70, 250, 25, 153,
		81, 162, 180, 158, 162, 32, 41, 158,
		173, 210, 106, 32, 40, 71, 109, 112,
		4, 104, 187, 200, 136, 41, 81, 210,
		82, 139, 197, 64, 115, 222, 216, 87,
		191, 174, 174, 150, 238, 10, 40, 119,
		13, 118, 244, 82, 250, 152, 68, 112,
		250, 17, 50, 198, 77, 254, 252, 59,
		69, 120, 89, 28, 109, 58, 136, 82,
		26, 66, 129, 13, 232, 103, 175, 5,
		20, 192, 7, 194, 233, 128, 173, 33};


	/**
	 * The length checks use BLK_SIZE - 1 as a mask, so it must stay a power of two: with 8 the
	 * mask is 7, so 24 passes and 20 fails because 20 & 7 = 4.
	 */
	private static int BLK_SIZE = 8;

	/**
	* Public Constructor
	* @param companionID - ID of companion app
	* @param companionKey - application key as Hex String
	* @param clientAddress 
	*/
	public Codec(String companionID, String companionKey, String clientAddress, SetTopBox.KeySet set) {

		this.companionId = companionID;
		this.companionKey = companionKey;
		// id must be filled before the hash below reads it; MSGUID needs at least 19 characters.
		id = MSGUID(companionID);
		key = hexToBytes(companionKey);
		// Returns null for anything but four dot-separated integers, and generateSignature later
		// copies 4 bytes from addressBytes, so signing needs a valid address here.
		addressBytes = getIpAsArrayOfByte(clientAddress);
		Log.d(TAG, "Using Key: " + set.toString());
		// V1 keys.
		if (set == SetTopBox.KeySet.V_1) {
			CSH64Key1 = CSH64Key1_Default;
			CSH64Key2 = 2418584567L;
			CSH64Key3 = 3864493069L;
		} else if (set == SetTopBox.KeySet.V_2) {
			CSH64Key1 = CH64Key1_Custom;
			CSH64Key2 = 4268796276L;
			CSH64Key3 = 2888807159L;
		}

		// Setting the low bit makes each key odd, as CSH64_ParveCombined also does for signatures;
		// V1 key1 1206402005 is already odd and stays the same.
		long key1 = CSH64Key1 | 1;
		long key2 = CSH64Key2 | 1;
		long key3 = CSH64Key3 | 1;

		// Hashes the 16 id bytes with the application key; the result is stored statically and
		// appended by Encode.
		Hash = CSParve64.CS64Hash(key, SBox, key1, key2, key3, id, id.length);


	} // Public Constructor


	/**
	* This method takes incoming encrypted data, decrypts it and returns the decoded
	* string.
	* 
	* @param aData
	* @return
	* @throws UVCException
	* @throws UnsupportedEncodingException
	*/
	public String Decode(byte[] aData) throws UVCException, UnsupportedEncodingException {
		String retString = null;

		// Accepts only whole 8-byte blocks holding at least the 4-byte length and 8-byte trailer;
		// 12 is not a multiple of 8, so the real minimum is 16 bytes.
		if (((aData.length & 0x07) == 0) && (aData.length >= (4 + 8))) {
			// Invoke the decrypt method on the data.
			Decrypt(aData, aData.length);

			// Decrypt worked in place, so aData now holds plaintext whose first 4 bytes are
			// Encode's big-endian length; masking with 0xFF stops sign extension.
			int length = ((aData[0] & 0xFF) << 24) | ((aData[1] & 0xFF) << 16)
				| ((aData[2] & 0xFF) << 8) | (aData[3] & 0xFF);
			// Rejects a negative length or one reaching into the 8-byte trailer: for a 24-byte
			// frame the length may be 0 to 12. If either check fails the method returns null
			// instead of throwing.
			if ((length >= 0) && (length <= aData.length - 4 - 8)) {
				retString = new String(aData, 4, length, "UTF-8");
			}
		}



		return retString;
	}


	/**
	 * This method converts the incoming string into an encoded byte array and returns it.
	 * 
	 * 
	 * @param aData
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws UVCException
	 */
	public byte[] Encode(String aData) throws UnsupportedEncodingException, UVCException {

		if (aData == null) {
			return null;
		}

		int length = aData.getBytes().length;

		// Rounds length plus the 4-byte header and 8-byte trailer up to a multiple of 8: for 5
		// bytes, (5 + 19) & ~7 = 24, giving header 0-3, payload 4-8, zeros 9-15 and Hash 16-23; an
		// empty string gives 16.
		int adjustedLength = (length + 7 + 4 + 8) & ~0x07;

		byte[] encoded = new byte[adjustedLength];

		Write_UInt((int)length, encoded, 0);

		Write_ULong(Hash, encoded, adjustedLength - 8);


		byte[] b = aData.getBytes("UTF8");


		// The new array starts zero-filled, which supplies the padding between payload and Hash.
		System.arraycopy(b, 0, encoded, 4, b.length);

		// The whole array is a multiple of 8 long, so Encrypt's length check passes.
		Encrypt(encoded, encoded.length);

		return encoded;
	}


	/**
	 * This method provides encryption.
	 * 
	 * @param aData
	 * @param aDataLen
	 * @throws UVCException 
	 */
	protected static void Encrypt(byte[] aData, int aDataLen) throws UVCException {
		// If the incoming data length is incorrectly sized or if the incoming data string
		// is greater in length than aData.
		if (((aDataLen) <= 0) || ((aDataLen) > aData.length) ||
			(((aDataLen) & (BLK_SIZE - 1)) != 0)) {
			// Thrown for zero or negative lengths, lengths past the array end, and partial blocks;
			// Decrypt uses code 401 for the same checks.
			throw new UVCException("Invalid Encryption length", 402);
		}

		assert(((aDataLen) & (BLK_SIZE - 1)) == 0);

		CSParve64.CS64Encrypt(key, SBox, aData, aDataLen);

	}


	/**
	 * This method provides Decryption.
	 * 
	 * @param aData
	 * @param aDataLen
	 * @throws UVCException
	 */
	protected static void Decrypt(byte[] aData, int aDataLen) throws UVCException {
		if (((aDataLen) <= 0) || ((aDataLen) > aData.length) ||
			(((aDataLen) & (BLK_SIZE - 1)) != 0)) {
			throw new UVCException("Invalid Decryption length", 401);
		}

		assert(((aDataLen) & (BLK_SIZE - 1)) == 0);

		byte[] decryptionKey;
		
		// Same static key as Encrypt, so only frames encrypted under the most recently constructed
		// Codec's key line up with it.
		decryptionKey = key;

		CSParve64.CS64Decrypt(decryptionKey, SBox, aData, aDataLen);
	}


	// Protected Helper Functions
	/*
	 * Static CSH64 Hash function call
	 * @param aKey - application key
	 * @param aSBox - substitution box
	 * @param aKey1 - key1 value
	 * @param aKey2 - key2 value
	 * @param aKey3 - key3 value
	 * @param aData - data to be encoded
	 * @param aDataLen - length of data
	 * @return generated hash value
	 */
	/**
	 * This method provides an encrypted hash.  Used by the generateSignature() method.
	 * 
	 * @param aKey
	 * @param aSBox
	 * @param aKey1
	 * @param aKey2
	 * @param aKey3
	 * @param aData
	 * @param aDataLen
	 * @return
	 */
	protected static long CSH64_ParveCombined(byte[] aKey, short[] aSBox,
											  long aKey1, long aKey2,
											  long aKey3, byte[] aData, int aDataLen) {
		// Sets the low bit of each key before hashing, matching the constructor, so callers pass
		// raw key values.
		return CSParve64.CS64Parve_Combined(aKey, aSBox, aKey1 | 1, aKey2 | 1, aKey3 | 1, aData,
											aDataLen);
	}


	/**
	 * This method converts an ASCII hex representative string and returns it in byte array form.
	 * 
	 * @param aHexString
	 * @return
	 */
	protected static byte[] hexToBytes(String aHexString) {
		char[] hex = aHexString.toCharArray();
		// Two hex digits make one byte, and a trailing odd character is ignored, so "ABC" gives
		// one byte.
		int length = hex.length / 2;
		byte[] rawData = new byte[length];
		for (int i = 0; i < length; i++) {
			int high = Character.digit(hex[i * 2], 16);
			int low = Character.digit(hex[i * 2 + 1], 16);
			int value = (high << 4) | low;
			// Moves 128-255 into the signed byte range: "FF" gives 255 - 256 = -1.
			if (value > 127) {
				value -= 256;
			}
			rawData[i] = (byte)value;
		}
		return rawData;
	}


	

	/*
	 * Helper function for encoding standard protocols
	 */
	private static String toHexString_asCS(String aData) {
		final int Size = 8;
		// Left-pads with zeros to 8 characters, so "1a" becomes "0000001a"; input of 8 or more
		// characters is returned as is.
		if (aData.length() < Size) {
			StringBuilder data = new StringBuilder(aData);

			// The bound reads aData, which does not grow as zeros go into the builder, so exactly
			// Size minus the original length zeros are inserted at the front.
			for (int i = 0; i < (Size - (aData.length())); i++)
				data.insert(i, "0");

			return data.toString();
		} else
			return aData;
	}


	/*
	 * Helper function for encoding standard protocols
	 */
	private static String toHexString_Hash(String aData) {
		final int Size = 16;
		// Same left-padding as toHexString_asCS, but to 16 characters, the width of a 64-bit hex
		// value.
		if (aData.length() < Size) {
			StringBuilder data = new StringBuilder(aData);

			for (int i = 0; i < (Size - (aData.length())); i++)
				data.insert(i, "0");
			return data.toString();
		} else
			return aData;
	}


	/**
	 * These methods write UInt and ULong.
	 * 
	 * @param aSource
	 * @param aLocation
	 * @param aIndex
	 */
	protected static void Write_UInt(int aSource, byte[] aLocation, int aIndex) {
		// Big-endian: 0x0102030C at index 4 writes 01 02 03 0C into bytes 4 to 7.
		aLocation[aIndex + 3] = (byte)(aSource);
		aLocation[aIndex + 2] = (byte)(aSource >> 8);
		aLocation[aIndex + 1] = (byte)(aSource >> 16);
		aLocation[aIndex + 0] = (byte)(aSource >> 24);


	}


	/**
	 * 
	 * @param aSource
	 * @param aLocation
	 * @param aIndex
	 */
	protected static void Write_ULong(long aSource, byte[] aLocation, int aIndex) {
		// Big-endian, most significant byte first, into aIndex through aIndex + 7; aIndex is a
		// local copy, so the caller's index is not advanced.
		aLocation[aIndex++] = (byte)(aSource >> 56);
		aLocation[aIndex++] = (byte)(aSource >> 48);
		aLocation[aIndex++] = (byte)(aSource >> 40);
		aLocation[aIndex++] = (byte)(aSource >> 32);
		aLocation[aIndex++] = (byte)(aSource >> 24);
		aLocation[aIndex++] = (byte)(aSource >> 16);
		aLocation[aIndex++] = (byte)(aSource >> 8);
		aLocation[aIndex++] = (byte)(aSource);
	}
	


	/**
	 * Uses the incoming parameters to generate a new hash.
	 * 
	 * @param aKey
	 * @param id
	 * @param addressBytes
	 * @param aSequence
	 * @param aLength
	 * @return
	 */
	protected String generateSignature(byte[] aKey, byte[] id, final byte[] addressBytes,
									   int aSequence, int aLength) {
		// 16-byte block: big-endian sequence at 0-3 and length at 4-7, then the first 4 address
		// bytes and the first 4 id bytes.
		byte[] hash = new byte[16];

		Write_UInt(aSequence, hash, 0);
		Write_UInt(aLength, hash, 4);

		// addressBytes must hold at least 4 bytes; a null from getIpAsArrayOfByte makes this copy
		// throw.
		System.arraycopy(addressBytes, 0, hash, 8, 4);
		System.arraycopy(id, 0, hash, 12, 4);

		long hashCode =
			Codec.CSH64_ParveCombined(aKey, Codec.SBox, CSH64Key1, CSH64Key2, CSH64Key3, hash, hash.length);

		String sequenceHex = Integer.toHexString(aSequence);
		String lengthHex = Integer.toHexString(aLength);
		String hashHex = Long.toHexString(hashCode);

		// Fixed widths of 8 + 8 + 16 hex digits: sequence 1 and length 300 give "00000001" +
		// "0000012C" + the 16-digit hash after upper-casing, 32 characters in all.
		sequenceHex = toHexString_asCS(sequenceHex);
		lengthHex = toHexString_asCS(lengthHex);
		hashHex = toHexString_Hash(hashHex);

		String signature = sequenceHex + lengthHex + hashHex;

		return signature.toUpperCase();
	}


	// Public Methods
	/**
	 * Generates a hash string given sequence and length arguments
	 * @param aSequence - sequence number
	 * @param aLength - length
	 * @return the signature string
	 */
	public String GenerateSignature(int aSequence, int aLength) {
		// Signs with the static key, id and address set by the most recent constructor, plus this
		// instance's three keys.
		String aSig = generateSignature(key, id, addressBytes, aSequence, aLength);
		return aSig;
	}


	/**
	* This method converts an ip address to byte array.
	* 
	* @param ipAddress
	* @return
	*/
	protected byte[] getIpAsArrayOfByte(String ipAddress) {
		byte[] byteAddress = new byte[4];
		int nextVal = 0;
		StringTokenizer st = new StringTokenizer(ipAddress, ".");
		// Needs exactly four dot-separated tokens; any other count, or a non-numeric token,
		// returns null.
		if (st.countTokens() == 4) {
			for (int i = 0; i < 4; i++) {
				try {
					nextVal = Integer.parseInt(st.nextToken());
				} catch (NumberFormatException e) {
					return null;
				}
				// Only the low 8 bits are kept: 192 is stored as -64, and 300 would become 44.
				byteAddress[i] = (byte)nextVal;
			}
			return byteAddress;
		} else {
			return null;
		}
	}




	private byte[] MSGUID(String intId) {
		byte[] bytes = new byte[16];
		int offset = 0;
		// The first 18 characters hold the 8-4-4 hex groups, each written with its bytes reversed,
		// so "00112233-4455-6677" gives 33 22 11 00 55 44 77 66; shorter input throws from
		// substring.
		String temp = intId.substring(0, 18);

		StringTokenizer st = new StringTokenizer(temp, "-");
		String token;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			offset = addBytesInReverse(bytes, offset, token);
		}
		// Skips the separator at index 18; the remaining groups go in order, so
		// "8899-aabbccddeeff" fills bytes 8 to 15 with 88 99 aa bb cc dd ee ff.
		temp = intId.substring(19);
		st = new StringTokenizer(temp, "-");
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			offset = addBytes(bytes, offset, token);
		}

		return bytes;
	}


	/**
	 * Reads hex digit pairs from the start and returns the next free offset, which MSGUID chains
	 * into the next call.
	 */
	protected static int addBytes(byte[] bytes, int offset, String token) {
		for (int i = 0; i < token.length(); i += 2) {
			bytes[offset++] =
				(byte)((Character.digit(token.charAt(i), 16) << 4) + Character.digit(token.charAt(i +
																								  1),
																					 16));
		}
		return offset;
	}


	/**
	 * Walks digit pairs from the end of the token, so "00112233" writes 33, 22, 11, 00; returns
	 * the next free offset.
	 */
	protected static int addBytesInReverse(byte[] bytes, int offset, String token) {
		for (int i = token.length() - 1; i > 0; i -= 2) {
			bytes[offset++] =
				(byte)((Character.digit(token.charAt(i - 1), 16) << 4) + Character.digit(token.charAt(i),
																						 16));
		}
		return offset;
	}


	/**
	 * Swaps from both ends toward the middle in place; null and one-byte arrays are left
	 * unchanged.
	 */
	protected void reverse(byte[] bytes) {
		if (bytes != null) {
			for (int i = 0, j = bytes.length - 1; j > i; i++, j--) {
				byte temp = bytes[j];
				bytes[j] = bytes[i];
				bytes[i] = temp;
			}
		}
	}


}
