package com.elranex.eap.util.encrypt;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5 digests of text, as sent to APs in place of plain passwords.
 */
public class MD5Util {

	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits; null gives null.
	 */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		// Always 32 characters for non-null input, and equal texts give equal digests.
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
