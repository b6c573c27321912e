package com.elranex.eap.util.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stable identifiers derived from text.
 */
public class HashUtils {

    /**
     * The SHA-256 digest of the text's UTF-8 bytes as 64 upper-case hex digits; null gives null.
     */
    public static String hash(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, so the result is 64 characters.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The & 0xf undoes sign extension: byte 0xF3 shifts to -1, masks to 15, and gives
                // "F3" with the low digit.
                sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not reached on a conforming
            // runtime.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
