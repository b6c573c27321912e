/*
 * Implements RC4 by hand over byte arrays and converts results between bytes, one-char-per-byte
 * strings and two-digit hex. rc4KeyState builds the 256-entry permutation from the key, and
 * rc4Process runs the keystream XOR over the data. Each call starts from a fresh state, so the
 * same call both encrypts and decrypts. The public methods differ only in how input and output are
 * encoded: rc4EncryptToHex runs content bytes through RC4 and hex-encodes them, and
 * rc4StringToString parses hex pairs back before running RC4 again. Every public method except
 * decodeSeed returns null when an argument is null.
 */
package com.elranex.eap.util.crypto;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class of Rc4 encryption/decryption using String class.
 */
public class Rc4HexCipher {
    private static final Logger LOG = LoggerFactory.getLogger(Rc4HexCipher.class);
    private final static byte[] EMPTY = {};

    public static String decodeSeed() {
        try {
            return new String(Tea.decryptBlock(EMPTY, 0),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString(), e);
            return null;
        }
    }

    public static String rc4BytesToString(byte[] dec_bytebuffer, String key) {
        if (dec_bytebuffer == null || key == null) {
            return null;
        }
        return bytesToString(rc4Process(dec_bytebuffer, key));
    }

    public static String rc4StringToString(String enc_string, String key) {
        if (enc_string == null || key == null) {
            return null;
        }
        // This reverses rc4EncryptToHex: hex pairs become bytes, the same RC4 XOR undoes itself,
        // and the result is decoded with the platform default charset.
        return new String(rc4Process(hexToBytes(enc_string), key));
    }

    public static byte[] rc4StringToBytes(String content, String key) {
        if (content == null || key == null) {
            return null;
        }
        return rc4Process(content.getBytes(), key);
    }

    public static String rc4EncryptToHex(String content, String key) {
        if (content == null || key == null) {
            return null;
        }
        return stringToHex(bytesToString(rc4StringToBytes(content, key)));
    }

    /**
     * Returns a String holding one char per byte of the input array
     */
    private static String bytesToString(byte traffic[]) {
        int n = traffic.length;
        StringBuffer stringbuffer = new StringBuffer(n);
        for (int i = 0; i < n; i++) {
            stringbuffer.append((char) traffic[i]);
        }
        return stringbuffer.toString();
    }

    private static byte[] rc4KeyState(String skey) {
        byte[] key = skey.getBytes();
        byte s[] = new byte[256];
        byte tmp;
        for (int i = 0; i < 256; i++) {
            s[i] = (byte) i;
        }
        for (int i = 0, j = 0, keyIndex = 0; i < 256; i++) {
            // An empty key yields null instead of a state.
            if (key == null || key.length == 0)
                return null;
            // Because + binds tighter than &, the whole sum is reduced mod 256. The & 0xFF on each
            // element reads the signed bytes as 0..255.
            j = (key[keyIndex] & 0xFF) + (s[i] & 0xFF) + j & 0xFF;
            tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            keyIndex = (keyIndex + 1) % key.length;
        }
        return s;
    }

    private static String stringToHex(String tmp) {
        String str = "";
        String tmp0 = "";
        for (int i = 0; i < tmp.length(); i++) {
            tmp0 = Integer.toHexString((int) tmp.charAt(i) & 0xFF);
            if (tmp0.length() == 1) {
                tmp0 = '0' + tmp0;
            }
            str = str + tmp0;
        }
        return str.toString();
    }

    private static byte[] hexToBytes(String string) {
        int length = string.length();
        byte[] out = new byte[length / 2];
        byte[] q = string.getBytes();
        // An odd trailing character is ignored, since length / 2 rounds down.
        for (int i = 0; i < (length / 2); i++) {
            out[i] = hexPairToByte(q[i * 2], q[i * 2 + 1]);
        }
        return out;
    }

    private static byte hexPairToByte(byte first, byte second) {
        byte result = 0;
        // LSN's most significant nibble filled.
        result = (byte) ((char) Integer.parseInt(new String(new byte[] { first }), 16) << 4);
        result = (byte) ((char) result ^ (char) Integer.parseInt(new String(new byte[] { second }), 16));
        return result;
    }

    private static byte[] rc4Process(byte traffic[], String key) {
        byte s[] = rc4KeyState(key);
        byte newtraffic[] = new byte[traffic.length];
        for (int i = 0, j = 0, x = 0, y = 0; x < traffic.length; x++) {
            // Addition happens before the mask, so i wraps from 255 to 0.
            i = i + 1 & 0xFF;
            j = (s[i] & 0xFF) + j & 0xFF;
            byte tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
            y = (s[i] & 0xFF) + (s[j] & 0xFF);
            y = y & 0xFF;
            newtraffic[x] = (byte) (traffic[x] ^ s[y]);
        }
        return newtraffic;
    }
}
