/*
 * Stores client certificate chains in a KeyStore, accepts every server chain without checking it,
 * and takes the accepted issuer list from the wrapped X509TrustManager. The wrapped manager is
 * fixed at construction and is only read by getAcceptedIssuers. The KeyStore is separate and must
 * be supplied through a setKeyStore overload before checkClientTrusted can store anything.
 */
package com.talralin.remote;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustManagerWrapper implements X509TrustManager {
    private static String LOG_TAG = TrustManagerWrapper.class.getName();
    
    private X509TrustManager trustManager;
    private KeyStore keyStore;

    public TrustManagerWrapper(X509TrustManager trustManager) {

        setTrustManager(trustManager);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
            String authType) {
        
        Logger.Log.v("checkClientTrusted: Faking out certificate validation for authtype %s", authType);
        
        // Each certificate is stored under its subject DN string, so if two chain entries share a
        // subject, only the last one stays in the store.
        for(int i = 0; i < chain.length; i++) {
            // Exceptions are caught per certificate, including one raised while keyStore is still
            // null, so one failure is logged and the rest of the chain is still processed.
            try {
                if (keyStore.containsAlias(chain[i].getSubjectDN().toString())) {
                    // Deleting first frees the alias whatever kind of entry held it, so the new
                    // certificate replaces the old one.
                    keyStore.deleteEntry(chain[i].getSubjectDN().toString());
                }
                
                keyStore.setCertificateEntry(chain[i].getSubjectDN().toString(), chain[i]);
                
            }
            catch(Exception ex) {
                // Log and continue with the next certificate
                Logger.Log.v(LOG_TAG, "Failed to store certificate %s: %s", chain[i].toString(), ex.toString());
            }            
        }
        
    }

    /**
     * Never throws CertificateException, so every server chain and auth type passes.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // Just proceed, regardless of validity
        
        Logger.Log.v(LOG_TAG, "checkServerTrusted: Faking out server trust for authtype %s", authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        
        Logger.Log.v(LOG_TAG, "getAcceptedIssuers");
        
        X509Certificate[] certs = null;
        
        // An empty array is returned when there is no wrapped manager or it returns null, so
        // callers never get null.
        if(  getTrustManager() != null ) {
            certs = getTrustManager().getAcceptedIssuers();
            Logger.Log.v(LOG_TAG, "getAcceptedIssuers() returning %d certs", certs == null ? 0 : certs.length);
            if (certs == null) {
                certs = new X509Certificate[0];
            }
        }
        else {
            certs = new X509Certificate[0];
        }
        
        return certs;
    }
    
    private X509TrustManager getTrustManager() {
        return trustManager;
    }
    
    private void setTrustManager(X509TrustManager value) {
        trustManager = value;
    }
    
    /**
     * If getKeyStore throws, the exception propagates before the assignment and the current
     * keyStore is kept.
     */
    public void setKeyStore(RemoteKeyManager value) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        keyStore = value.getKeyStore();
    }
    
    public void setKeyStore(KeyStore value) {
        keyStore = value;
    }
}
