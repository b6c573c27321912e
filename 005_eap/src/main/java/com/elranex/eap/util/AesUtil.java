/*
 * Encrypts and decrypts strings with AES and passes the ciphertext around as upper-case hex. The
 * seed string comes from decoding encodedSeed with ByteDecoder. generateKey turns that seed into
 * key bytes, using a KeyGenerator seeded through SecureRandom on Windows and SeedKeyGenerator
 * elsewhere. encryptToHex runs key derivation, the cipher and then toHexString; decryptFromHex
 * runs fromHexString, the same derivation and then UTF-8 decoding. Failures are logged and become
 * null rather than exceptions, and encrypt and decrypt are plain aliases.
 */
package com.elranex.eap.util;

import com.elranex.eap.util.crypto.ByteDecoder;
import com.elranex.eap.util.crypto.SeedKeyGenerator;
import com.elranex.eap.util.system.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesUtil {
    private final static Logger logger = LoggerFactory.getLogger(AesUtil.class);

    /**
     * encoded seed key
     */
    private final static byte[] encodedSeed = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static byte[] cachedKey = null;

    /**
     * Returns the seed string for the built-in key. The null branch can only follow an
     * UnsupportedEncodingException, and every Java platform must support UTF-8.
     */
    public static String decodeSeedString() {
        try {
            return new String(ByteDecoder.decode(encodedSeed, 0), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }

    /**
     * generate AES(128) securityKey from a seeded SecureRandom
     * @param seed
     * @return byteKey
     */
    public static byte[] generateSeededKey(String seed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        KeyGenerator kg = null;

        kg = KeyGenerator.getInstance("AES");
        // A 128-bit init makes getEncoded return 16 key bytes, and the SecureRandom is built from
        // the UTF-8 bytes of seed.
        kg.init(128, new SecureRandom(seed.getBytes("UTF-8")));

        byte[] secretKey = kg.generateKey().getEncoded();
        return secretKey;
    }

    /**
     * generate AES securityKey from the seed
     * @param seed
     * @return byteKey
     */
    public static byte[] generateKeyFromSeed(String seed) throws NoSuchAlgorithmException {
        return SeedKeyGenerator.generateKey(seed);
    }

    // picks one of the two key derivations above depending on the environment
    public static byte[] generateKey(String seed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The branch is chosen on every call, so decryptBytes gets the key that encryptBytes used
        // only if both calls take the same branch and it returns the same bytes for the seed.
        if (SystemUtil.isWindowsOS()) {
            return generateSeededKey(seed);
        } else {
            return generateKeyFromSeed(seed);
        }
    }

    public static String encryptToHex(String plaintext) {
        if (plaintext == null) {
            return null;
        }

        // Null input short-circuits to null before any key work. Otherwise the cipher bytes become
        // hex, e.g. bytes 0x0A and 0xFF give "0AFF".
        return toHexString(AesUtil.encryptBytes(plaintext, decodeSeedString()));
    }

    public static String decryptFromHex(String data) {
        if (data == null) {
            return null;
        }

        try {
            byte[] decrypted = decryptBytes(fromHexString(data), decodeSeedString());
            return new String(decrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn(e.toString(), e);
            return null;
        }
    }

    /**
     * AES(128) encryption
     * @param plaintext
     * @param seed
     * @return byteCiphertext
     */
    public static byte[] encryptBytes(String plaintext, String seed) {
        byte[] byteCiphertext = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(generateKey(seed), "AES");
            // "AES" alone leaves mode and padding to the provider default, and decryptBytes
            // requests the same transformation string.
            Cipher cipher = Cipher.getInstance("AES");
            byte[] byteText = plaintext.getBytes("UTF-8");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byteCiphertext = cipher.doFinal(byteText);
        } catch (NoSuchAlgorithmException e) {
            logger.warn(e.toString(), e);
        } catch (NoSuchPaddingException e) {
            logger.warn(e.toString(), e);
        } catch (InvalidKeyException e) {
            logger.warn(e.toString(), e);
        } catch (UnsupportedEncodingException e) {
            logger.warn(e.toString(), e);
        } catch (IllegalBlockSizeException e) {
            logger.warn(e.toString(), e);
        } catch (BadPaddingException e) {
            logger.warn(e.toString(), e);
        }
        return byteCiphertext;
    }

    /**
     * AES(128) decryption
     * @param byteCiphertext
     * @param seed
     * @return byteText
     */
    public static byte[] decryptBytes(byte[] byteCiphertext, String seed) {
        byte[] byteText = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(generateKey(seed), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // A wrong key or damaged ciphertext fails here. The catch below logs it and the method
            // returns null instead of throwing.
            byteText = cipher.doFinal(byteCiphertext);
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }
        return byteText;
    }

    /**
     * convert to upper-case hex string
     */
    public static String toHexString(byte buf[]) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff maps a signed byte to 0-255, e.g. -1 becomes 255 and prints as
            // "ff" instead of a sign-extended value.
            String hex = Integer.toHexString(buf[i] & 0xff);
            if (hex.length() == 1) {
                // Pads single digits so each byte takes exactly two characters, e.g. 10 gives "a",
                // then "0a", then "0A". buf must not be null.
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase(Locale.ROOT));
        }
        return result.toString();
    }

    /**
     * convert from hex string
     */
    public static byte[] fromHexString(String data) {
        if (data.length() < 1) {
            return null;
        }
        // Empty input gives null. Otherwise each pair of characters makes one byte, and an odd
        // trailing character is ignored because length / 2 rounds down.
        byte[] result = new byte[data.length() / 2];
        for (int i = 0; i < data.length() / 2; i++) {
            int height = Integer.parseInt(data.substring(i * 2, i * 2 + 1), 16);
            int low = Integer.parseInt(data.substring(i * 2 + 1, i * 2 + 2), 16);
            // The value is the high digit times 16 plus the low digit, e.g. "FF" gives 15*16+15 =
            // 255, stored as byte -1. Lower-case digits parse too, and a non-hex character makes
            // parseInt throw NumberFormatException.
            result[i] = (byte) (height * 16 + low);
        }
        return result;
    }

    /**
     * Encrypts a stored field with the built-in seed: upper-case hex, null for null.
     */
    public static String encrypt(String plaintext) {
        return encryptToHex(plaintext);
    }

    /**
     * Decrypts a field written by {@link #encrypt(String)}; null for null.
     */
    public static String decrypt(String data) {
        return decryptFromHex(data);
    }
}
