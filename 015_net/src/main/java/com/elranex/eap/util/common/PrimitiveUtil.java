package com.elranex.eap.util.common;

/**
 * Bytes of primitive values in network (big-endian) order, as written into frame length fields.
 */
public class PrimitiveUtil {

    public static byte[] byteToByteArray(byte value) {
        return new byte[] { value };
    }

    public static byte[] shortToByteArray(short value) {
        // (short) 0x1234 gives {0x12, 0x34}; the cast keeps only the low 8 bits of each shift.
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    public static byte[] intToByteArray(int value) {
        // 0x01020304 gives {0x01, 0x02, 0x03, 0x04}, high byte first.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }
}
