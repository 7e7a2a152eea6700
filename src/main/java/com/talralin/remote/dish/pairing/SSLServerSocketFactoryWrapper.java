/*
 * Builds TLS server socket factories from given key and trust managers, then passes every factory
 * call to the factory from an initialized TLS SSLContext. The two CreateWithFakeTrustManager
 * methods differ in where trust comes from. One installs a single TrustManagerWrapper given a
 * RemoteKeyManager. The other builds default trust managers from a KeyStore and then puts a
 * TrustManagerWrapper for the same store in the first slot.
 */
package com.talralin.remote.dish.pairing;

import com.talralin.remote.RemoteKeyManager;
import com.talralin.remote.TrustManagerWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLServerSocketFactoryWrapper extends SSLServerSocketFactory
{

	private SSLServerSocketFactory factory;
		
	/**
	 * A null SecureRandom makes SSLContext use its default source; the factory stored here backs
	 * every overridden method below.
	 */
	public SSLServerSocketFactoryWrapper(KeyManager[] keyManagers,TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException, NoSuchProviderException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, trustManagers, null);
		this.setFactory(context.getServerSocketFactory());
	}
	
	// Creating an SSLServerSocketFactory with that is primed with the provided RemoteKeyManager as the trust store
	public static SSLServerSocketFactory CreateWithFakeTrustManager(KeyManager[] keyManagers,RemoteKeyManager keyManager)
		throws KeyManagementException,
			   NoSuchAlgorithmException,
			   NoSuchProviderException,
			   KeyStoreException, 
			   CertificateException, 
			   IOException
	{
		// The wrapper is the only trust manager. It is constructed with null and then given the
		// key manager as its store.
		TrustManager[] trusts = new TrustManager[1];
			
		TrustManagerWrapper wrapper = new TrustManagerWrapper(null);
		
		wrapper.setKeyStore(keyManager);
		
		trusts[0] = wrapper;
		
		return new SSLServerSocketFactoryWrapper(keyManagers,trusts);
	}
	
	// Creating an SSLServerSocketFactory with that is primed with the provided keystore as the trust store
	public static SSLServerSocketFactory CreateWithFakeTrustManager(KeyManager[] keyManagers,KeyStore keyStore)
		throws KeyManagementException,
			   NoSuchAlgorithmException, 
			   NoSuchProviderException,
			   KeyStoreException
	{
		// Trust managers of the platform's default algorithm are initialized from the key store.
		// Only element 0 is replaced by the wrapper, so any further managers in the array stay in
		// the context.
		TrustManagerFactory ftrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		
		ftrust.init(keyStore);
		
		TrustManager[] trusts = ftrust.getTrustManagers();
			
		TrustManagerWrapper wrapper = new TrustManagerWrapper(null);
		wrapper.setKeyStore(keyStore);
		
		trusts[0] = wrapper;
		
		return new SSLServerSocketFactoryWrapper(keyManagers,trusts);
	}
	
	// SSLServerSocketFactory stuff

	private SSLServerSocketFactory getFactory() {
		return factory;
	}

	private void setFactory(SSLServerSocketFactory factory) {
		this.factory = factory;
	}

	/**
	 * Cipher suites and server sockets come unchanged from the context's factory, so these
	 * overrides add no behaviour of their own.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return this.getFactory().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.getFactory().getSupportedCipherSuites();
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return this.getFactory().createServerSocket(port);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return this.getFactory().createServerSocket(port, backlog);
	}

	@Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress iAddress) throws IOException {
		return this.getFactory().createServerSocket(port, backlog, iAddress);
	}

	
	
}
