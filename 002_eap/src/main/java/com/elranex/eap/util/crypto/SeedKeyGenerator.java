package com.elranex.eap.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Stand-in for the derivation of an AES key from a seed string. It does NOT reproduce any
 * hidden derivation: the key is the first 16 bytes (AES-128) of the SHA-256 digest of the
 * seed's UTF-8 bytes.
 */
public class SeedKeyGenerator {

    private static final int KEY_LENGTH = 16;

    public static byte[] generateKey(String seed) throws NoSuchAlgorithmException {
        // Rejected here rather than as a NullPointerException from getBytes.
        if (seed == null) {
            throw new IllegalArgumentException("seed is null");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        // The digest is 32 bytes; the first 16 form an AES-128 key, and equal seeds always give
        // equal keys.
        return Arrays.copyOf(digest, KEY_LENGTH);
    }
}
