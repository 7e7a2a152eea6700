package com.talralin.remote;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Passes every X509KeyManager call to the wrapped manager and logs most of the results.
 */
public class KeyManagerWrapper implements X509KeyManager {
	private static final String LOG_TAG = KeyManagerWrapper.class.getName();
	private X509KeyManager keyManager;
	
	public KeyManagerWrapper(X509KeyManager keyManager) {
		this.setKeyManager(keyManager);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		String result = this.getKeyManager().chooseClientAlias(keyType, issuers, socket);
		// If the wrapped manager finds no client alias, the fixed "anymote-remote" entry is
		// offered instead. Certificate and key lookups then ask the wrapped manager for that name.
		if (result == null) {
			result = "anymote-remote";
		}
		return result;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		String result = this.getKeyManager().chooseServerAlias(keyType, issuers, socket);
		Logger.Log.v(LOG_TAG, "chooseServerAlias returning %s", result);
		return result;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] certs = this.getKeyManager().getCertificateChain(alias);
		Logger.Log.v(LOG_TAG, "getCertificateChain returning %s for %s", certs.toString(), alias);
		return certs;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		String[] result = this.getKeyManager().getClientAliases(keyType, issuers);
		Logger.Log.v(LOG_TAG, "getClientAliases returning %s", result.toString());
		return result;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		// The private key is returned without being logged.
		PrivateKey key = this.getKeyManager().getPrivateKey(alias);
		return key;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		String[] result = this.getKeyManager().getServerAliases(keyType, issuers);
		Logger.Log.v(LOG_TAG, "getServerAliases returning %s", result.toString());
		return result;
	}

	private void setKeyManager(X509KeyManager keyManager) {
		this.keyManager = keyManager;
	}

	private X509KeyManager getKeyManager() {
		return keyManager;
	}
}
