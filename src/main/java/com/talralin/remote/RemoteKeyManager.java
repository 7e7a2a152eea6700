/*
 * Contract for the certificate store a Remote holds. It can create a default certificate, add
 * certificates by alias, and load, save, clear and count its contents. It also hands out the
 * KeyStore itself, plus KeyManager and TrustManager arrays of the kind used to initialise a
 * javax.net.ssl SSLContext.
 */
package com.talralin.remote;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

public interface RemoteKeyManager {
	void createDefaultCertificate() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, KeyStoreException, CertificateException, InvalidKeySpecException, IOException;
	void addCertificate(String alias,Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;
	void load() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SecurityException, SignatureException, KeyStoreException, CertificateException, IOException;
	/**
	 * Declares no checked exceptions, unlike load and clear, so an implementation must handle
	 * write failures itself rather than pass them to the caller.
	 */
	void save();
	void clear() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;
	int count();
	KeyManager[] getKeyManagers() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, CertificateException, IOException;
	KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;
	TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException;
}
