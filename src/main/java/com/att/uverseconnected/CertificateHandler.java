/*
 * Builds a client-certificate TLS socket factory from a raw Android resource. getPandCert splits
 * the resource at "--": the Base64 part before the marker yields the hex string P, and the Base64
 * part after it yields the PKCS12 bytes in cert. getPassword then HMAC-SHA256-signs the app id and
 * version together with the bytes of P, and stores the hex digest as Password. loadCertificate
 * opens the keystore with that password and stores the resulting SSLSocketFactory. All results sit
 * in static fields, so these steps must run in this order, which AddCertificateToKeyStore
 * enforces.
 */
package com.att.uverseconnected;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.util.encoders.Base64;

class CertificateHandler {

	private final static String TAG = "CertificateHandler";

	/**
	 * Hex string taken from the first resource section; getPassword decodes it to bytes.
	 */
	static String P;

	static String Cert;

	static String Password;

	static SSLSocketFactory socketFactory;

	/**
	 * HMAC-SHA256 key; its bytes come from String.getBytes() in the platform default charset.
	 */
	static String key = "YOUR_HMAC_KEY";

	/**
	 * After getPandCert this holds the Base64-decoded PKCS12 keystore bytes.
	 */
	static byte[] cert;

	static void AddCertificateToKeyStore(int ResourceId, Context context) {
		// Resource ids below 1 are rejected without touching any static state.
		if (ResourceId < 1) {
			Log.d(TAG, "Passed in a bad ResourceId");
		} else {
			try {
				getPandCert(ResourceId, context);
			} catch (UVCException e) {
				Log.d(TAG, "Error reading info from the certificate file",e);
				// On a malformed resource the password and keystore steps are skipped, so
				// socketFactory keeps its previous value.
				return;
			}

			getPassword();

			loadCertificate(context);
		}

	}

	private static void loadCertificate(Context context) {
		Log.d(TAG, "Loading Keystore");

		try {

			ByteArrayInputStream is = new ByteArrayInputStream(cert);

			KeyStore ks = KeyStore.getInstance("PKCS12");

			// The same derived password both opens the PKCS12 store and unlocks its private key
			// for the KeyManagerFactory.
			ks.load(is, Password.toCharArray());

			is.close();
			Log.d(TAG, "KeyStore Loaded");
			Log.d(TAG, "Default KayManagerFacotry Algorithm: "
					+ KeyManagerFactory.getDefaultAlgorithm());
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(ks, Password.toCharArray());

			SSLContext c = SSLContext.getInstance("TLS");

			// Null trust managers and a null random source make the TLS context use the platform
			// defaults; only the client key material is supplied.
			c.init(kmf.getKeyManagers(), null, null);

			socketFactory = c.getSocketFactory();

		} catch (UnsupportedEncodingException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		} catch (CertificateException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		} catch (IOException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		} catch (KeyStoreException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();

		} catch (UnrecoverableKeyException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		} catch (KeyManagementException e) {

			Log.d(TAG, "Error setting up cert: " + e);
			e.printStackTrace();
		}
	}

	private static String getPassword() {

		Log.d(TAG, "getting keystore password");

		String s = P;

		String s1 = "" + UverseConnectedManager.AppId
				+ UverseConnectedManager.AppVersion;

		byte[] b1 = null;

		try {
			b1 = s1.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UTF-8 is unsupported for a byte array?");
		}

		// The HMAC input is the UTF-8 bytes of AppId followed by AppVersion, with the decoded
		// bytes of P appended.
		byte[] b2 = hexStringToByteArray(s);

		byte[] finalarray = new byte[b1.length + b2.length];

		System.arraycopy(b1, 0, finalarray, 0, b1.length);

		System.arraycopy(b2, 0, finalarray, b1.length, b2.length);

		SecretKey signingKey = new SecretKeySpec(key.getBytes(), "HMACSHA256");

		Mac mac = null;
		try {
			mac = Mac.getInstance("HMACSHA256");
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG,
					"NoSuchAlgorithmException when getting HMACSHA256");
		}

		try {
			mac.init(signingKey);
		} catch (InvalidKeyException e) {
			Log.d(TAG, "InvalidKeyException when initilizating");
		}

		byte[] digest = mac.doFinal(finalarray);

		StringBuffer hexString = new StringBuffer();

		// Each digest byte becomes two lowercase hex digits, with a leading zero for small values
		// (0x0A gives "0a"), so the 32-byte SHA-256 result becomes a 64-character password.
		for (int i = 0; i < digest.length; i++) {
			String hex = Integer.toHexString(0xFF & digest[i]);
			if (hex.length() == 1) {

				hexString.append('0');
			}
			hexString.append(hex);
		}

		Password = hexString.toString();
		Log.d(TAG, "Got Password");
		return Password;
	}

	private static void getPandCert(int ResourceId, Context context)

	throws UVCException {

		Log.d(TAG, "Opening cert");

		Resources res = context.getResources();

		InputStream is = res.openRawResource(ResourceId);

		try {
			// The buffer is sized by available(), and the loop keeps reading until that many bytes
			// arrive or read returns -1.
			byte[] file = new byte[is.available()];

			int offset = 0;

			int numRead;

			while (offset < file.length
					&& ((numRead = is.read(file, offset, file.length - offset)) >= 0)) {
				offset += numRead;
			}

			// temp is built before the prefix bytes are zeroed, so the later split still sees the
			// original text.
			String temp = new String(file);

			int pIndex = indexOf(file, "--".getBytes("UTF-8"));

			if (pIndex == -1) {
				throw new UVCException("Invalid Certificate");
			}

			byte[] p = new byte[pIndex];

			for (int i = 0; i < pIndex; i++) {
				p[i] = file[i];
				file[i] = 0x00;
			}
			file[pIndex] = 0x00;

			p = Base64.decode(p);

			P = new String(p);

			// Only the text after the last '=' is kept: a decoded "k=ab12\n" gives "ab12" once
			// newlines are removed.
			String[] split = P.split("=");

			P = split[split.length - 1];

			P = P.replace("\n", "");

			int certIndex = indexOf(file, "--".getBytes("UTF-8"));

			cert = new byte[certIndex + 1];

			for (int i = 1; i < certIndex - pIndex - 1; i++) {
				cert[i] = file[i + pIndex + 1];
			}

			// array[1] is the text between the first and second "--"; for "AAA--BBB--" it is
			// "BBB", which is cleaned of CR/LF, Base64-decoded and replaces cert.
			String array[] = temp.split("--");

			array[1] = array[1].replace("\n", "");

			array[1] = array[1].replace("\r", "");

			cert = (Base64.decode(array[1]));

			Cert = new String(cert);

			file = null;

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Pairs of hex digits become one byte each, in either case: "0aFF" gives {0x0A, (byte) 0xFF}.
	 * A null input gives an empty array, and the input must have an even number of characters,
	 * because otherwise charAt reads past the end.
	 */
	protected static byte[] hexStringToByteArray(String s) {

		byte[] data;

		if (s == null) {

			Log.d(TAG, "Null string input for hexStringToByteArray");

			data = new byte[0];

		} else {

			int len = s.length();

			data = new byte[len / 2];

			for (int i = 0; i < len; i += 2) {

				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
						.digit(s.charAt(i + 1), 16));

			}
		}

		return data;
	}

	// Knuth-Morris-Pratt search for pattern within data
	public static int indexOf(byte[] data, byte[] pattern) {

		// The failure table lets a mismatch fall back within the pattern instead of rescanning
		// data, so the search runs in time linear in data.length plus pattern.length. The pattern
		// must be non-empty, because pattern[0] is read.
		int[] failure = computeFailure(pattern);

		int j = 0;

		for (int i = 0; i < data.length; i++) {
			while (j > 0 && pattern[j] != data[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == data[i]) {
				j++;
			}
			if (j == pattern.length) {
				// When j reaches the pattern length, i is the last matched byte, so the match
				// starts pattern.length - 1 earlier: "ab--cd" with "--" matches at i = 3 and
				// returns 2.
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
	 * suffix; for "--" the table is {0, 1}.
	 */
	private static int[] computeFailure(byte[] pattern) {

		int[] failure = new int[pattern.length];

		int j = 0;

		for (int i = 1; i < pattern.length; i++) {

			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}

		return failure;

	}

}
