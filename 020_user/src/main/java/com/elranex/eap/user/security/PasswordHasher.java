package com.elranex.eap.user.security;

import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.crypto.hash.Sha256Hash;

/**
 * How user passwords are stored: as Shiro's salted, iterated SHA-256 hash ("$shiro1$..."), whose
 * stored string carries its own random salt. Hashes stored before as the hex SHA-256 hash of the
 * password are still accepted.
 */
public class PasswordHasher {

    private static final DefaultPasswordService PASSWORD_SERVICE = new DefaultPasswordService();

    private PasswordHasher() {
    }

    /**
     * The stored form of a password.
     */
    public static String hash(String password) {
        return PASSWORD_SERVICE.encryptPassword(password);
    }

    /**
     * Checks a submitted password against a stored form made by {@link #hash(String)}, or against
     * an older stored hex SHA-256 hash.
     */
    public static CredentialsMatcher credentialsMatcher() {
        PasswordMatcher salted = new PasswordMatcher();
        salted.setPasswordService(PASSWORD_SERVICE);
        HashedCredentialsMatcher plain = new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME);
        return (token, info) -> String.valueOf(info.getCredentials()).startsWith("$shiro1$")
                ? salted.doCredentialsMatch(token, info) : plain.doCredentialsMatch(token, info);
    }
}
