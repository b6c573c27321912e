/*
 * Encrypts and decrypts strings with AES under a key derived from a built-in seed, and carries the
 * ciphertext as text through ByteStringCodec. encryptString decodes seedKey into the seed string
 * and derives a 128-bit key from a SHA1PRNG seeded with it. It then encrypts the UTF-8 bytes and
 * encodes the result, and decryptString reverses those steps with the same key. Helper failures
 * are logged and returned as null, and encrypt and decrypt only delegate.
 */
package com.elranex.eap.util;

import com.elranex.eap.util.crypto.ByteDecoder;
import com.elranex.eap.util.crypto.ByteStringCodec;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * reversible aes util class.
 */
public class ReversibleStringCipher {
	private final static Logger logger = LoggerFactory.getLogger(ReversibleStringCipher.class);

	/**
	 * Encoded seed bytes, which decodeToString turns into the seed string on every encrypt or
	 * decrypt.
	 */
	private final static byte[] seedKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Text-to-bytes step for decryptString. Any codec exception is logged and becomes null.
	 */
	public static byte[] decodeBytes(String input) {
		try {
			return ByteStringCodec.decode(input);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	public static String encodeBytes(byte[] input) {
		try {
			return ByteStringCodec.encode(input);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	public static String decodeToString(byte[] input) {
		try {
			return new String(ByteDecoder.decode(input, 0), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * generate AES(128) securityKey, used for encrypt.
	 * 
	 * @param seed
	 * @return byteKey
	 */
	public static byte[] generateSha1Key(String seed) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		KeyGenerator kg = null;

		kg = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		// Seeding before the generator emits any bytes makes SHA1PRNG output follow the seed on
		// the standard Sun provider. The same seed therefore yields the same key, which lets
		// decryptBytes rebuild the key that encryptBytes used.
		sr.setSeed(seed.getBytes("UTF-8"));

		kg.init(128, sr);

		byte[] secretKey = kg.generateKey().getEncoded();
		return secretKey;
	}

	/**
	 * AES(128) encryption to get raw bytes
	 * 
	 * @param plaintext
	 * @param seed
	 * @return byteCiphertext
	 */
	public static byte[] encryptBytes(String plaintext, String seed) {
		byte[] byteCiphertext = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(generateSha1Key(seed), "AES");
			// "AES" leaves mode and padding to the provider default, and decryptBytes requests the
			// same transformation.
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
	 * AES(128) decryption from raw bytes
	 * 
	 * @param byteCiphertext
	 * @param seed
	 * @return byteText
	 */
	public static byte[] decryptBytes(byte[] byteCiphertext, String seed) {
		byte[] byteText = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(generateSha1Key(seed), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// A wrong key or damaged input fails here. The catch logs it and the method returns
			// null.
			byteText = cipher.doFinal(byteCiphertext);
		} catch (Exception e) {
			logger.warn(e.toString(), e);
		}
		return byteText;
	}

	/**
	 * encrypt a string using the built-in seed key
	 */
	public static String encryptString(String input) {
		if (input == null) {
			return null;
		}

		// The order is seed string, then encryption, then text encoding, and decryptString undoes
		// these steps in reverse.
		return encodeBytes(encryptBytes(input, decodeToString(seedKey)));
	}

	/**
	 * decrypt a string encrypted by encryptString
	 */
	public static String decryptString(String input) {
		if (input == null) {
			return null;
		}

		String result;
		byte[] decrypted = decryptBytes(decodeBytes(input), decodeToString(seedKey));
		try {
			result = new String(decrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn(e.toString(), e);
			// Falls back to the platform default charset, a path reached only if UTF-8 were
			// unsupported.
			result = new String(decrypted);
		}

		return result;
	}

	/**
	 * Same as {@link #encryptString(String)}.
	 */
	public static String encrypt(String input) {
		return encryptString(input);
	}

	/**
	 * Same as {@link #decryptString(String)}.
	 */
	public static String decrypt(String input) {
		return decryptString(input);
	}

}
