package com.elranex.eap.util.common;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

import io.netty.buffer.ByteBuf;

/**
 * String helpers shared by the controller's parts.
 *
 */
public final class StringUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private StringUtil() {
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
    public static boolean isNull(String str) {
        // trim removes every character up to the space, so control characters count as whitespace
        // too.
        return str == null || str.trim().isEmpty();
    }

    /**
     * null-safe equality: two nulls are equal.
     *
     * @param a   a string.
     * @param b   another string.
     * @return  true if both are null or equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * turns the HTML entities of a stored (HTML escaped) name back into characters,
     * e.g. "a&amp;b" gives "a&b".
     *
     * @param str   an escaped string, may be null.
     * @return  the unescaped string, null for null.
     */
    public static String unescape(String str) {
        return str == null ? null : StringEscapeUtils.unescapeHtml(str);
    }

    /**
     * a MAC address in the form "AA-BB-CC-DD-EE-FF", from any of "aa:bb:cc:dd:ee:ff",
     * "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff" or "aabbccddeeff".
     *
     * @param mac   a MAC address.
     * @return  the normalized address, null if it is null or not a MAC address.
     */
    public static String normalizeMac(String mac) {
        if (mac == null) {
            return null;
        }
        // Separators of any kind are stripped, mixed ones included, e.g. "aa:bb-cc.ddeeff" is
        // accepted. Locale.ROOT keeps upper-casing independent of the default locale.
        String hex = mac.trim().replaceAll("[-:.]", "").toUpperCase(Locale.ROOT);
        // After stripping there must be exactly 12 hex digits; 11 or 13 gives null.
        if (!hex.matches("[0-9A-F]{12}")) {
            return null;
        }
        // 17 is 12 hex digits plus 5 dashes.
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append('-');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * a dotted IPv4 address as a number, e.g. "192.168.0.1" gives 3232235521.
     *
     * @param ip    a dotted IPv4 address.
     * @return  the address as an unsigned 32 bit number.
     * @throws IllegalArgumentException if it is not a dotted IPv4 address.
     */
    public static long ipToLong(String ip) {
        // A part that is not a number throws NumberFormatException, itself an
        // IllegalArgumentException, so the documented exception holds.
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("not an IPv4 address: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }

    /**
     * a number as a dotted IPv4 address, the reverse of {@link #ipToLong(String)}; only the low
     * 32 bits are used.
     *
     * @param ip    an IPv4 address as a number.
     * @return  the dotted address.
     */
    public static String longToIP(long ip) {
        // & 0xFF keeps one octet per shift, e.g. 3232235521 gives 192.168.0.1. Higher bits of a
        // larger or negative value are ignored.
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * reads all readable bytes of a buffer as UTF-8 text.
     *
     * @param buf   a buffer, its reader index moves to its end.
     * @return  the text.
     */
    public static String byteBufToString(ByteBuf buf) {
        // The buffer is read but not released; its reference count stays with the caller.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
