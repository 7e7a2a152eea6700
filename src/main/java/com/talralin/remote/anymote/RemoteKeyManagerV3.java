/*
 * Manages the device's TLS identity and trusted peers for the remote connection, all held in one
 * lazily created KeyStore. initialize builds the single shared instance on a background thread: it
 * loads the store from a private app file, generates a self-signed RSA certificate when no file
 * was read, then wraps the store's key and trust managers. Callers reach the instance through
 * getInstance and the RemoteKeyManager methods, which mostly delegate to the longer-named methods
 * here. The store must be loaded (from file or empty) before entries are read or written, and save
 * writes it back with the same password that load uses.
 */
package com.talralin.remote.anymote;

import android.content.Context;
import android.os.Build;

import com.talralin.remote.KeyManagerWrapper;
import com.talralin.remote.Logger;
import com.talralin.remote.RemoteKeyManager;
import com.talralin.remote.TrustManagerWrapper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class RemoteKeyManagerV3 implements RemoteKeyManager {
	private static String LOG_TAG = RemoteKeyManagerV3.class.getName();

	/**
	 * Device build strings are read once when the class loads and feed the generated certificate's
	 * subject name.
	 */
	private static final String PRODUCT = Build.PRODUCT;
	private static final String DEVICE = Build.DEVICE;
	private static final String MODEL = Build.MODEL;
	/**
	 * The same password both encrypts the saved file and opens it again, so changing it makes
	 * existing files unreadable.
	 */
	private static final char[] KEYSTORE_PASSWORD = "1234567890".toCharArray();
	private String keyStoreFileName;

	private static RemoteKeyManagerV3 _sInstance = null;
	/**
	 * Stays null until the initialize thread runs, so getInstance returns null before then.
	 */
	private static Object syncObject = null;
	private KeyManager[] _keyManagers;
	private TrustManager[] _trustManagers;

	private KeyStore keyStore = null;
	private String keystoreId = null;
	/**
	 * Set only after a file has been read successfully; it decides whether initialize generates a
	 * default certificate, and clearKeyStore resets it.
	 */
	private boolean loaded = false;

	private Context context;

	private RemoteKeyManagerV3(Context context, String id, String keyStoreFileName) throws NoSuchAlgorithmException,
			CertificateException, KeyStoreException, IOException {
		this.context = context;
		this.keystoreId = id;
		this.keyStoreFileName = keyStoreFileName;
	}


	/**
	 * Returns true as soon as the thread starts, so callers cannot tell from the result whether
	 * setup finished or failed. Each listed exception is logged and ends the thread, which can
	 * leave _sInstance set with null key or trust managers.
	 */
	public static boolean initialize(final Context context, final String id, final String keyStoreFileName) {

		Thread keyManagerThread = new Thread() {
			@Override
			public void run() {
				try {
					Logger.Log.v(LOG_TAG, "Initializing RemoteKeyManagerV3 with id %s", id);
					syncObject = new Object();
					synchronized (syncObject) {
						_sInstance = new RemoteKeyManagerV3(context, id, keyStoreFileName);
						// If the load didn't work, then generate the certificate
						_sInstance.load();
						if (!_sInstance.loaded)
							_sInstance.createDefaultCertificate();
						// Both manager arrays come from the store's current contents, so they are
						// built only after any default certificate exists.
						_sInstance.initKeyManagers();
						_sInstance.initTrustManagers();
					}
				} catch (InvalidKeyException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (NoSuchAlgorithmException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (CertificateException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (KeyStoreException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (NoSuchProviderException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (SecurityException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (SignatureException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (IOException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (UnrecoverableKeyException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				} catch (InvalidKeySpecException e) {
					com.talralin.android.logging.Logger.Log.logException(LOG_TAG, e);
				}
			}
		};
		if (keyManagerThread != null)
			keyManagerThread.start();
		return true;
	}

	public static RemoteKeyManagerV3 getInstance() {
		RemoteKeyManagerV3 instance = null;
		// Before initialize has assigned the lock object there is nothing to synchronize on, and
		// null is returned.
		if (syncObject != null) {
			synchronized (syncObject) {
				instance = _sInstance;
			}
		}
		return instance;
	}

	public void logKeyStore() {
		try {
			KeyStore keyStoreInstance = getKeyStore();
			Enumeration<String> enumKeyStore = keyStoreInstance.aliases();
			while (enumKeyStore.hasMoreElements()) {
				String keyName = enumKeyStore.nextElement();
				Certificate certificate = keyStoreInstance.getCertificate(keyName);
				Logger.Log.v(LOG_TAG, "certificate name: %s", keyName);
				Logger.Log.v(LOG_TAG, certificate.toString());
			}

		} catch (Exception e) {
			Logger.Log.v(LOG_TAG, "Exception Logging Key Manager: %s", e);
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier file in the app's private storage. Failures are only
	 * logged, and the stream is closed in finally whether or not store succeeded.
	 */
	public void saveKeyStore() {
		Logger.Log.v(LOG_TAG, "saveKeyStore %s", keyStoreFileName);
		FileOutputStream outputFileStream = null;
		try {
			outputFileStream = getContext().openFileOutput(keyStoreFileName, Context.MODE_PRIVATE);
			getKeyStore().store(outputFileStream, KEYSTORE_PASSWORD);
		} catch (Exception e) {
			Logger.Log.v(LOG_TAG, "Failed to save key store: %s", e);
		} finally {
			if (outputFileStream != null) {
				try {
					outputFileStream.close();
				} catch (Exception e) {
					Logger.Log.v(LOG_TAG, "Failed to close output stream for key store: %s", e);
				}
			}
		}

	}

	/**
	 * The caller owns the stream and must close it; the password is chosen by the caller and need
	 * not match KEYSTORE_PASSWORD.
	 */
	public void saveKeyStoreToStream(OutputStream outputFileStream, char[] password) {
		Logger.Log.v(LOG_TAG, "saveKeyStore");
		try {
			getKeyStore().store(outputFileStream, password);
		} catch (Exception e) {
			Logger.Log.v(LOG_TAG, "Failed to save key store: %s", e);
		}
	}

	public void loadKeyStoreFromFile() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
			SecurityException, SignatureException, KeyStoreException, CertificateException, IOException {
		// A second call after a successful load does nothing until clearKeyStore resets the flag.
		if (!loaded) {
			Logger.Log.v(LOG_TAG, "loadKeyStoreFromFile");
			// Initialize an empty key store
			getKeyStore().load(null, KEYSTORE_PASSWORD);

			try {
				// A missing file is the only failure caught here, leaving the empty store from the
				// previous load; a corrupt file or wrong password throws IOException to the caller
				// with loaded still false.
				InputStream inputStream = context.openFileInput(keyStoreFileName);
				getKeyStore().load(inputStream, KEYSTORE_PASSWORD);
				loaded = true;
			} catch (FileNotFoundException fnfe) {
				Logger.Log.v(LOG_TAG, "No key file found at %s: %s.  Using empty key store.", keyStoreFileName,
						fnfe);
			}
		}

	}

	/**
	 * Replaces any current contents with an empty store, then adds one private key entry under a
	 * fixed alias holding a freshly generated self-signed certificate.
	 */
	public void loadKeyStoreWithDefaultCertificate() throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SecurityException, SignatureException, KeyStoreException, CertificateException,
			IOException, InvalidKeySpecException {
		Logger.Log.v(LOG_TAG, "loadKeyStoreWithDefaultCertificate");
		// Initialize an empty key store
		getKeyStore().load(null, KEYSTORE_PASSWORD);
		// We have to generate a default cert here
		generateX509V3Certificate("anymote-remote");
	}

	@Override
	public KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		if (keyStore == null) {
			// The instance is created but not loaded; KeyStore methods throw KeyStoreException
			// until one of the load paths has called load on it.
			KeyStore keyStoreInstance = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore = keyStoreInstance;
		}
		return keyStore;
	}

    @Override
    public KeyManager[] getKeyManagers() {
        return _keyManagers;
    }

	protected void initKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException,
			CertificateException, IOException {
		Logger.Log.v(LOG_TAG, "getKeyManagers");
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Each key entry in the store is recovered with an empty password.
		keyManagerFactory.init(getKeyStore(), "".toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		for (int i = 0; i < keyManagers.length; i++) {
			KeyManager keyManager = keyManagers[i];
			// Each factory manager is cast to X509KeyManager and wrapped, so the array returned by
			// getKeyManagers contains only KeyManagerWrapper objects.
			keyManagers[i] = new KeyManagerWrapper((X509KeyManager) keyManager);
		}
		_keyManagers = keyManagers;
	}

	@Override
	public TrustManager[] getTrustManagers() {
		return _trustManagers;
	}

	protected void initTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		Logger.Log.v(LOG_TAG, "getTrustManagers");
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// The same store supplies trust anchors, so certificates added through storeCertificate,
		// along with this device's own certificate, become the peers these managers accept.
		trustManagerFactory.init(getKeyStore());

		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

		for (int i = 0; i < trustManagers.length; i++) {
			TrustManager trustManager = trustManagers[i];

			trustManagers[i] = new TrustManagerWrapper((X509TrustManager) trustManager);
		}
		_trustManagers = trustManagers;
	}

	public void storeCertificate(String name, Certificate certificate) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		Logger.Log.v(LOG_TAG, "storeCertificate(%s)", name);
		// An existing entry under that alias, including a private key entry, is deleted first so a
		// trusted-certificate entry can take its place.
		if (getKeyStore().containsAlias(name)) {
			getKeyStore().deleteEntry(name);
		}
		getKeyStore().setCertificateEntry(name, certificate);
	}

	public void clearKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		Logger.Log.v(LOG_TAG, "clearKeyStore");
		Enumeration<String> enumKeyStore = getKeyStore().aliases();
		while (enumKeyStore.hasMoreElements()) {
			String keyName = enumKeyStore.nextElement();
			Logger.Log.v(LOG_TAG, "Removing key from store: %s", keyName);
			getKeyStore().deleteEntry(keyName);
		}
		// Resetting the flag lets a later load read the saved file again.
		loaded = false;
	}

	public X509Certificate generateX509V3Certificate(String alias) throws InvalidKeyException, NoSuchProviderException,
			SecurityException, SignatureException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {

		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

		String name = buildCertificateName();
		Logger.Log.v(LOG_TAG, "generateX509V3Certificate");
		// Only year, month and day are changed, so both validity bounds keep the current time of
		// day from Calendar.getInstance().
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2009);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		Date startDate = new Date(calendar.getTimeInMillis());
		calendar.set(Calendar.YEAR, 2099);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.DATE, 1);
		Date endDate = new Date(calendar.getTimeInMillis());

		// The current time in milliseconds serves as the serial number, so certificates generated
		// in the same millisecond share a serial.
		final BigInteger currentTimeInMs = BigInteger.valueOf(Math.abs(System.currentTimeMillis()));

		// The "BC" provider named when signing below must be registered; if it is already
		// installed, addProvider leaves the list unchanged.
		Security.addProvider(new BouncyCastleProvider());

		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
		// A name that X500Principal cannot parse, for example a model string with an unescaped
		// comma, throws IllegalArgumentException.
		X500Principal principal = new X500Principal(name);
		certGenerator.setSerialNumber(currentTimeInMs);
		// Issuer and subject are the same principal and the certificate is signed with its own
		// private key, making it self-signed.
		certGenerator.setIssuerDN(principal);
		certGenerator.setSubjectDN(principal);
		certGenerator.setNotBefore(startDate);
		certGenerator.setNotAfter(endDate);
		certGenerator.setPublicKey(keyPair.getPublic());
		certGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");

		DERObjectIdentifier basicConstraints = X509Extensions.BasicConstraints;
		// The critical BasicConstraints(false) marks the certificate as an end entity rather than
		// a CA.
		BasicConstraints value = new BasicConstraints(false);

		certGenerator.addExtension(basicConstraints, true, value);

		// The two usage bits are ORed into one flag value, allowing signatures and RSA key
		// exchange.
		int i = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;

		DERObjectIdentifier keyUsage = X509Extensions.KeyUsage;
		KeyUsage usage = new KeyUsage(i);

		certGenerator.addExtension(keyUsage, true, usage);

		DERObjectIdentifier extendedKeyUsage = X509Extensions.ExtendedKeyUsage;
		ExtendedKeyUsage extendedKeyUsageValue = new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth);

		certGenerator.addExtension(extendedKeyUsage, true, extendedKeyUsageValue);

		DERObjectIdentifier subjectAlternativeName = X509Extensions.SubjectAlternativeName;
		GeneralName generalName = new GeneralName(GeneralName.rfc822Name, "googletv@test.test");
		GeneralNames subjectAlternativeNameValue = new GeneralNames(generalName);

		certGenerator.addExtension(subjectAlternativeName, false, subjectAlternativeNameValue);

		X509Certificate certificate = certGenerator.generateX509Certificate(keyPair.getPrivate(), "BC");

		Certificate[] certificates = new Certificate[] { certificate };
		Logger.Log.v(LOG_TAG, "genKey alias = %s hashed name = %X", alias, getId().hashCode());
		// The private key is stored under the given alias with the one-element certificate chain,
		// replacing any entry that already has that alias.
		getKeyStore().setKeyEntry(alias, keyPair.getPrivate(), null, certificates);
		return certificate;
	}

	private String buildCertificateName() {
		// Joins a fixed prefix, product, device, model and id with slashes; for product "p",
		// device "d", model "m" and id "abc" the value ends in "/p/d/m/abc".
		return "CN=googletv" + "/" + PRODUCT + "/" + DEVICE + "/" + MODEL + "/" + getId();
	}

	private Context getContext() {
		return context;
	}

	private String getId() {
		// Certificate generation calls this both for the subject name and for the log line, so a
		// null id stops generation with UnsupportedOperationException.
		if (keystoreId == null) {
			throw new UnsupportedOperationException("Keystore Id must not be null");
		}
		return keystoreId;
	}

	/**
	 * Counts every alias, key or certificate entry alike. Any exception, including an unloaded
	 * store, is logged and gives 0 instead of propagating.
	 */
	public int getLength() {
		try {
			int length = 0;
			Enumeration<String> enumKeyStore = getKeyStore().aliases();
			while (enumKeyStore.hasMoreElements()) {
				String keyName = enumKeyStore.nextElement();

				getKeyStore().getCertificate(keyName);
				length++;
			}
			return length;
		} catch (Exception e) {
			Logger.Log.e(LOG_TAG, "Failed getLength: %s, returning 0.", e);
			return 0;
		}
	}


    @Override
    public void createDefaultCertificate() throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, SecurityException, SignatureException, KeyStoreException, CertificateException,
            InvalidKeySpecException, IOException {
        loadKeyStoreWithDefaultCertificate();
    }

    @Override
    public void save() {
        saveKeyStore();
    }


    @Override
    public void load() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException,
            SignatureException, KeyStoreException, CertificateException, IOException {
        loadKeyStoreFromFile();
    }

    @Override
    public void addCertificate(String name, Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        storeCertificate(name, certificate);
    }

    @Override
    public void clear() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        clearKeyStore();
    }

    @Override
    public int count() {
        return getLength();
    }
}
