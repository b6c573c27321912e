package com.elranex.eap.util.crypto;

import java.util.Base64;

/**
 * Stand-in for the codec that turns bytes into stored text and back. It does NOT reproduce any
 * hidden form: it uses plain Base64 of the bytes.
 */
public class ByteStringCodec {

    /**
     * Base64 text of the bytes; null gives null.
     */
    public static String encode(byte[] input) {
        if (input == null) {
            return null;
        }
        // Standard alphabet with padding and no line breaks.
        return Base64.getEncoder().encodeToString(input);
    }

    /**
     * Bytes of Base64 text; null gives null. Throws IllegalArgumentException for text that is
     * not Base64.
     */
    public static byte[] decode(String input) {
        if (input == null) {
            return null;
        }
        // Surrounding whitespace is trimmed first, so text with a trailing newline decodes;
        // whitespace inside still throws.
        return Base64.getDecoder().decode(input.trim());
    }
}
