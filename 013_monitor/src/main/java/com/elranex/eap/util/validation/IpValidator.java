package com.elranex.eap.util.validation;

import java.util.regex.Pattern;

/**
 * Format and range checks for settings input: IPv4 addresses, MAC addresses, PSKs, name lengths
 * and number ranges. Null input always fails.
 */
public class IpValidator {

    /** Four decimal parts of 0 to 255, without leading zeros. */
    private static final Pattern IPV4 = Pattern.compile(
        "^((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])$");

    /** Six hex pairs split by all dashes or all colons, in either case. */
    private static final Pattern MAC = Pattern.compile(
        "^[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}$|^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");

    /**
     * Printable ASCII from space to tilde, 8 to 63 characters.
     */
    private static final Pattern ASCII_PSK = Pattern.compile("^[\\x20-\\x7E]{8,63}$");

    /**
     * 8 to 64 hex digits; a hex key of 8 to 63 digits also matches ASCII_PSK.
     */
    private static final Pattern HEX_PSK = Pattern.compile("^[0-9A-Fa-f]{8,64}$");

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private IpValidator() {
    }

    /**
     * True when the value is not null and min &lt;= value &lt;= max.
     */
    public static boolean isInRange(Integer value, int min, int max) {
        // The null check runs first, so unboxing never throws. Bounds are inclusive, and min above
        // max always fails.
        return value != null && value >= min && value <= max;
    }

    /**
     * True for a dotted IPv4 address such as 192.168.0.1.
     */
    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * True for a MAC address such as AA-BB-CC-DD-EE-FF or aa:bb:cc:dd:ee:ff.
     */
    public static boolean isValidMac(String mac) {
        // Mixed separators and the dotted "aabb.ccdd.eeff" form fail here, though
        // StringUtil.normalizeMac accepts them.
        return mac != null && MAC.matcher(mac).matches();
    }

    /**
     * True for a WPA pre-shared key: 8 to 63 printable ASCII characters, or 8 to 64 hexadecimal
     * characters.
     */
    public static boolean isValidPsk(String psk) {
        return psk != null && (ASCII_PSK.matcher(psk).matches() || HEX_PSK.matcher(psk).matches());
    }

    /**
     * True when the text is not null and has min to max characters.
     */
    public static boolean checkLength(String text, int min, int max) {
        // Length counts UTF-16 code units, so a character outside the BMP counts as two.
        return text != null && text.length() >= min && text.length() <= max;
    }

}
