package com.elranex.eap.user.security;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.crypto.hash.Sha256Hash;

/**
 * How user passwords are stored: as the hex SHA-256 hash of the password.
 */
public class PasswordHasher {

    private PasswordHasher() {
    }

    /**
     * The stored form of a password.
     */
    public static String hash(String password) {
        return new Sha256Hash(password).toHex();
    }

    /**
     * Checks a submitted password against a stored form made by {@link #hash(String)}.
     */
    public static CredentialsMatcher credentialsMatcher() {
        // The matcher's defaults, hex-encoded stored credentials and one iteration, fit the toHex
        // output of hash.
        return new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME);
    }
}
