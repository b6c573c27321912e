// Stand-in for the vendor's cloud SDK, which cannot be had: only the members this project calls.
package com.tplink.eap.cloudsdk;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The TLS context for HTTPS connections. This stand-in has no trust material of its own and
 * gives the JVM's default context, which trusts the JVM's usual certificate authorities.
 */
public final class CustomSSLContext {

    private CustomSSLContext() {
    }

    public static SSLContext getSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No default TLS context", e);
        }
    }
}
