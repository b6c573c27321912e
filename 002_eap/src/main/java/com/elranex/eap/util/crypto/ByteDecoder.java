package com.elranex.eap.util.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the decoder of byte arrays that the code keeps in a hidden form (such as the
 * encoded seed arrays of AesUtil and ReversibleStringCipher). It does NOT decode that hidden
 * form: it passes the bytes through unchanged.
 */
public class ByteDecoder {

    /**
     * Returns the bytes of data from offset on, unchanged (a copy); null gives null.
     */
    public static byte[] decode(byte[] data, int offset) {
        if (data == null) {
            return null;
        }
        // The offset is clamped to 0..length: a negative one returns every byte, one past the end
        // an empty array. Example: 5 bytes, offset 2, give bytes 2 to 4.
        return Arrays.copyOfRange(data, Math.min(Math.max(offset, 0), data.length), data.length);
    }

    /**
     * Returns the bytes unchanged (a copy); null gives null.
     */
    public static byte[] decode(byte[] data) {
        return decode(data, 0);
    }

    /**
     * Returns the UTF-8 bytes of the text unchanged; null gives null.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        }
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
