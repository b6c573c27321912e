package com.elranex.eap.util.codec;

import java.util.Locale;

/**
 * Hex text of bytes: two lower-case digits per byte; null gives null.
 */
public class HexCodec {

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // & 0xff makes a negative byte 0 to 255, so -1 prints "ff"; Locale.ROOT keeps ASCII
            // digits.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
