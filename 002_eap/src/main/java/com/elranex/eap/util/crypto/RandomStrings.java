/*
 * Builds strings by drawing each character uniformly from 62 letters and digits, using one shared
 * SecureRandom.
 */
package com.elranex.eap.util.crypto;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits, such as generated passwords.
 */
public class RandomStrings {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        // A length of 0 gives an empty string. A negative length throws NegativeArraySizeException
        // from the StringBuilder constructor.
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
