package com.elranex.eap.util.encrypt;

import com.elranex.eap.util.crypto.Rc4HexCipher;

/**
 * RC4 of short secrets (such as the database credentials) stored as hex text; the work is done
 * by {@link Rc4HexCipher}.
 */
public class PasswordUtil {

	/**
	 * The built-in key for stored secrets.
	 */
	public static String getEncryptKey() {
		return Rc4HexCipher.decodeSeed();
	}

	/**
	 * RC4 of the text with the key, as hex; null when either is null.
	 */
	public static String encryRC4String(String content, String key) {
		return Rc4HexCipher.rc4EncryptToHex(content, key);
	}

	/**
	 * Reverses encryRC4String; null when either is null.
	 */
	public static String decryRC4(String hex, String key) {
		return Rc4HexCipher.rc4StringToString(hex, key);
	}
}
