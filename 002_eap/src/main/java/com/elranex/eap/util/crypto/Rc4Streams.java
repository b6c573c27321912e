/*
 * Offers two RC4 paths. One is hand-written: ksa schedules a 256-entry int state from the key, and
 * prga (for bytes) or xorChars (for chars) XORs the keystream over a whole array or string. The
 * other wraps streams with Bouncy Castle's RC4Engine, keyed by Tea-decrypting a constant block.
 * Every call builds a new state, so encryption and decryption are the same operation. randomString
 * independently draws characters with java.util.Random.
 */
package com.elranex.eap.util.crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.params.KeyParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class of Rc4 encryption/decryption using stream.
 */
public class Rc4Streams {
    private static Logger LOG = LoggerFactory.getLogger(Rc4Streams.class);
    private static final byte[] ENCODED_SEED = {};
    private static final byte[] ENCODED_KEY = {};

    public static String decodeSeed() {
        try {
            return new String(Tea.decryptBlock(ENCODED_SEED, 0),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString(), e);
            return null;
        }
    }

    /**
     * A fresh state per call means running this twice with the same key returns the original
     * bytes.
     */
    public static byte[] rc4Crypt(byte[] msg, byte[] key) {
        int[] state = ksa(key);
        byte[] buf = prga(msg, state);
        return buf;
    }

    public static String rc4CryptString(String message, String key) {
        int[] state = ksaFromString(key);
        char[] buf = xorChars(message, state);
        return new String(buf);
    }

    private static byte[] prga(byte[] message, int[] state) {
        int i = 0, j = 0, x = 0, y = 0;

        byte[] buf = new byte[message.length];

        for (x = 0; x < message.length; x++) {
            i = (i + 1) & 0xff;
            j = (j + state[i]) & 0xff;

            // swap
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;

            y = (state[i] + state[j]) & 0xff;
            buf[x] = (byte) (message[x] ^ state[y]);
        }
        return buf;
    }

    private static char[] xorChars(String message, int[] state) {
        int i = 0, j = 0, x = 0, y = 0;
        char[] buf = null;
        char[] cipher = null;

        cipher = message.toCharArray();
        buf = new char[cipher.length];
        for (x = 0; x < cipher.length; x++) {
            i = (i + 1) % 256;
            j = (j + state[i]) % 256;

            // swap
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;

            // State values are already 0..255, so the inner % 256 changes nothing and y matches
            // the byte version. XOR with a keystream value below 256 alters only the low 8 bits of
            // each char.
            y = (state[i] + state[j] % 256) % 256;
            char keyChar = (char) state[y];

            buf[x] = (char) (cipher[x] ^ keyChar);
        }
        return buf;
    }

    private static int[] ksa(byte[] key) {
        int[] state = new int[256];
        byte[] T = new byte[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
            // The key is repeated cyclically to fill 256 entries. An empty key makes % throw
            // ArithmeticException.
            T[i] = key[i % key.length];
        }

        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Signed key bytes still give standard results, because a byte such as 0x80 adds -128,
            // which equals 128 after & 0xff.
            j = (j + state[i] + T[i]) & 0xff;
            int tmp = state[i];
            state[i] = state[j];
            state[j] = tmp;
        }
        return state;
    }

    private static int[] ksaFromString(String key) {
        return ksa(key.getBytes());
    }

    /**
     * Picks n characters at random positions of tmp. For n of zero or less the loop does not run
     * and the result is "".
     */
    public static String randomString(int n) {
        String tmp = "";
        int m = n;

        Random rand = new Random();
        StringBuffer buf = new StringBuffer();

        int length = tmp.length();
        for (int i = 0; i < m; i++) {
            int pos = rand.nextInt(length);
            char issplial = tmp.charAt(pos);
            buf.append(issplial);
        }

        return buf.toString();
    }

    public static CipherOutputStream wrapOutput(OutputStream delegate) {
        StreamCipher cipher = new RC4Engine();
        cipher.init(true, new KeyParameter(Tea.decryptBlock(ENCODED_KEY, 0)));
        return new CipherOutputStream(delegate, cipher);
    }

    public static CipherInputStream wrapInput(InputStream delegate) {
        StreamCipher cipher = new RC4Engine();
        // RC4 is a symmetric XOR, so a cipher initialised for encryption also decrypts what is
        // read from the delegate.
        cipher.init(true, new KeyParameter(Tea.decryptBlock(ENCODED_KEY, 0)));
        return new CipherInputStream(delegate, cipher);
    }
}
