package com.elranex.eap.core.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Digest and text-encoding helpers for the adopt request credentials.
 */
public class CryptoUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private CryptoUtil() {
    }

    /**
     * MD5 digest of data.
     */
    public static byte[] digest(byte[] data) throws NoSuchAlgorithmException {
        // A new MessageDigest is taken on each call because instances are not thread-safe; every
        // Java platform must provide MD5 and SHA-256.
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /**
     * SHA-256 hash of data.
     */
    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Lower-case hex text of bytes, two characters per byte.
     */
    public static String bytesToString(byte[] data) {
        // The capacity is exact because each byte becomes two characters.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Shifting a negative byte sign-extends it, so the mask keeps only four bits; for
            // example, byte 0xAB gives "a" then "b".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Base64 text of bytes.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Bytes of a Base64 text made by {@link #encode(byte[])}.
     */
    public static byte[] decode(String text) {
        // Throws IllegalArgumentException if the text is not valid Base64.
        return Base64.getDecoder().decode(text);
    }
}
