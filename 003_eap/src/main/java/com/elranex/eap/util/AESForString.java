package com.elranex.eap.util;

/**
 * String-field AES helpers in the form UserAccountSetting uses: encrypt to bytes, store as
 * upper-case hex, and back. The cipher, key derivation and built-in seed are those of
 * {@link AesUtil}.
 */
public class AESForString {

	/**
	 * The built-in seed that AesUtil uses for stored fields.
	 */
	public static String getKEY() {
		return AesUtil.decodeSeedString();
	}

	public static byte[] encrypt(String content, String key) {
		return AesUtil.encryptBytes(content, key);
	}

	public static byte[] decrypt(byte[] content, String key) {
		return AesUtil.decryptBytes(content, key);
	}

	public static String parseByte2HexStr(byte[] buf) {
		return AesUtil.toHexString(buf);
	}

	public static byte[] parseHexStr2Byte(String hexStr) {
		return AesUtil.fromHexString(hexStr);
	}
}
