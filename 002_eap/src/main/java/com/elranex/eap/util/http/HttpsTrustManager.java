/*
 * The constructor finds the platform's X509 trust manager once and keeps it. Each check and
 * getAcceptedIssuers call forwards to it unchanged, so a chain passes or fails exactly as under
 * the JVM defaults. If no such manager is found, construction fails and no instance is created.
 */
package com.elranex.eap.util.http;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the HTTPS requests of HttpRequest. It checks server and client certificate
 * chains against the JVM's default trust store (the default TrustManagerFactory with no key
 * store given).
 */
public class HttpsTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    public HttpsTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JVM's default trust store, either cacerts
            // or the one named by javax.net.ssl.trustStore.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The factory may return several managers; only the first X509 one is kept.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
            if (found == null) {
                throw new IllegalStateException("no default X509TrustManager");
            }
            this.delegate = found;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // These checked lookup errors are wrapped so the constructor declares no checked
            // exceptions.
            throw new IllegalStateException("default trust manager unavailable", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException when the chain does not lead to a root in the default trust
        // store.
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
