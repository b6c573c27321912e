package com.elranex.eap.util.validation;

import java.util.regex.Pattern;

/**
 * Checks a host given as an IPv4 address or a domain name.
 */
public class HostnameValidator {

    /** A label of 1 to 63 letters, digits and hyphens, not starting or ending with a hyphen. */
    private static final Pattern LABEL = Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");

    private HostnameValidator() {
    }

    /**
     * True for an IPv4 address, or for a domain name of at most 253 characters whose dot-separated
     * labels are valid and whose last label is not all digits.
     */
    public static boolean isValid(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (IpValidator.isValidIp(host)) {
            return true;
        }
        if (host.length() > 253) {
            return false;
        }
        // The -1 limit keeps empty trailing pieces, so "a.b." or "a..b" yields an empty label,
        // which the pattern rejects.
        String[] labels = host.split("\\.", -1);
        for (String label : labels) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        // An all-digit last label is a malformed IPv4 address, such as 192.168.0.256.
        return !labels[labels.length - 1].matches("[0-9]+");
    }

}
