package com.att.uverseconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
	private static final String ID = "0a1b2c3d-4e5f-6071-8293-a4b5c6d7e8f9";

	@Test
	public void encodedTextDecodesBack() throws Exception {
		Codec codec = new Codec(ID, "00112233445566ff", "127.0.0.1", SetTopBox.KeySet.V_2);
		byte[] data = codec.Encode("op=tune&s=105");
		assertEquals(0, data.length % 8);
		assertFalse(new String(data, "ISO-8859-1").contains("tune"));
		assertEquals("op=tune&s=105", codec.Decode(data));
		assertEquals("op=tune&s=105", new String(data, 4, 13, "UTF-8"));
	}

	@Test
	public void theSignatureCarriesSequenceAndLengthAndDependsOnTheKey() {
		Codec codec = new Codec(ID, "00112233445566ff", "127.0.0.1", SetTopBox.KeySet.V_1);
		String signature = codec.GenerateSignature(42, 32);
		assertEquals(32, signature.length());
		assertEquals("0000002A00000020", signature.substring(0, 16));
		assertNotEquals(signature.substring(16), codec.GenerateSignature(43, 32).substring(16));
		new Codec(ID, "8899aabbccddeeff", "127.0.0.1", SetTopBox.KeySet.V_1);
		assertNotEquals(signature, codec.GenerateSignature(42, 32));
	}
}
