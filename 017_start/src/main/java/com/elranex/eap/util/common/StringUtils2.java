package com.elranex.eap.util.common;

/**
 * String checks used by the start and cache code.
 *
 */
public final class StringUtils2 {

    private StringUtils2() {
    }

    /**
     * @param str   a string.
     * @return  true if the string is null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @param str   a string.
     * @return  true if the string is null, "" or only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
