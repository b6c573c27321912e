/*
 * Builds one TLS SSLContext when the class is first loaded and hands it out through getSslContext.
 * It trusts the certificates of a JKS keystore read from the classpath. No key managers are given,
 * so no client certificate is presented.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslContextProvider {
    private static final Logger logger = LoggerFactory.getLogger(SslContextProvider.class);
    private static final String TLS_PROTOCOL = "TLS";
    private static final SSLContext sslContext;
    private static final TrustManagerFactory trustManagerFactory;

    public static SSLContext getSslContext() {
        return sslContext;
    }

    static {
        // A local is used because the final static field may be assigned only once, after the try
        // succeeds.
        SSLContext sslContextTmp;
        try {
            InputStream jksInputStream = SslContextProvider.class.getResourceAsStream("/keystore/tplinknbu.jks");
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(jksInputStream, "<KEYSTORE_PASSWORD>".toCharArray());

            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(ks);

            sslContextTmp = SSLContext.getInstance(TLS_PROTOCOL);
            sslContextTmp.init(null, trustManagerFactory.getTrustManagers(), null);
        }
        catch (Exception e) {
            logger.warn(e.toString(), e);
            // Throwing an Error fails class initialisation, so this and every later use of the
            // class fails instead of returning a null context.
            throw new Error("Failed to initialize the SSLContext", e);
        }

        sslContext = sslContextTmp;
    }

    private SslContextProvider() {

    }
}
