package com.elranex.eap.util.encrypt;

import com.elranex.eap.util.crypto.Rc4Streams;

/**
 * RC4 helpers under the names the backup, restore, bootstrap and transport code use; the work
 * is done by {@link Rc4Streams}.
 */
public class RC4Util {

	/**
	 * RC4 of the bytes with the key (the same call encrypts and decrypts).
	 */
	public static byte[] crypt(byte[] msg, byte[] key) {
		return Rc4Streams.rc4Crypt(msg, key);
	}

	/**
	 * RC4 of the text's characters with the key (the same call encrypts and decrypts).
	 */
	public static String crypt(String message, String key) {
		return Rc4Streams.rc4CryptString(message, key);
	}

	/**
	 * The built-in key for backup files.
	 */
	public static String getEncryptKey() {
		return Rc4Streams.decodeSeed();
	}

	/**
	 * A random string of n characters.
	 */
	public static String getRandomString(int n) {
		return Rc4Streams.randomString(n);
	}
}
