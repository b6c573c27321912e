package com.elranex.eap.util.codec;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648) of bytes; null gives null.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getDecoder().decode(text.trim());
    }
}
