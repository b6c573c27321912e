/*
 * Generates random eight-character site names from upper and lower case letters and digits,
 * reseeding the shared Random from the clock on each call, and exposes the constant name
 * "Default".
 */
package com.elranex.eap.util.site;

import java.util.Random;

public class SiteUtil {

	public static final String		DEFAULT_SITE = "Default";
	
	private static final int		SITE_NAME_LEN = 8;
	private static final String 	CHARSETS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int 		CHARSET_LEN = CHARSETS.length();
	private static final Random 	siteRandom = new Random();
	
	public static String generateSiteName() {
		siteRandom.setSeed(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < SITE_NAME_LEN; i++) {
			int charIndex = siteRandom.nextInt(CHARSET_LEN);
			sb.append(CHARSETS.charAt(charIndex));
		}
		return sb.toString();
	}
}
