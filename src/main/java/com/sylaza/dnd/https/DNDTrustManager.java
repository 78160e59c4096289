package com.sylaza.dnd.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that the given key store trusts; with null, the default trust store
 * (javax.net.ssl.trustStore when set).
 */
public class DNDTrustManager implements X509TrustManager {
    private X509TrustManager trustManager;

    public DNDTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // Only the first trust manager is taken; the cast relies on it being an X509TrustManager.
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * Every check is delegated, so the key store alone decides which chains are accepted.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
