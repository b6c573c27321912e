package com.elranex.eap.util.convert;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between numbers or text and bytes; numbers use network byte order (big-endian),
 * as the length fields of the device protocol.
 *
 */
public final class ByteConverter {

    private ByteConverter() {
    }

    /**
     * @param value a byte.
     * @return  a one-byte array.
     */
    public static byte[] fromByte(byte value) {
        return new byte[] {value};
    }

    /**
     * @param value a short.
     * @return  its 2 bytes, high byte first.
     */
    public static byte[] fromShort(short value) {
        // For example, 0x1234 gives {0x12, 0x34}.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /**
     * @param value an int.
     * @return  its 4 bytes, high byte first.
     */
    public static byte[] fromInt(int value) {
        // For example, 258 gives {0, 0, 1, 2}.
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * @param bytes 4 bytes, high byte first.
     * @return  the int.
     * @throws IllegalArgumentException if there are not 4 bytes.
     */
    public static int toInt(byte[] bytes) {
        // A null array throws NullPointerException here before the length check.
        if (bytes.length != 4) {
            throw new IllegalArgumentException("an int needs 4 bytes, not " + bytes.length);
        }
        // The & 0xFF stops sign extension; without it, byte 0x80 would set all upper bits. For
        // example, {0, 0, 1, 2} gives 258.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * @param text  a text.
     * @return  its UTF-8 bytes.
     */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
