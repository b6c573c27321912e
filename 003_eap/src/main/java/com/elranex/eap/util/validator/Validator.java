package com.elranex.eap.util.validator;

import com.elranex.eap.util.validation.IpValidator;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.validation.ObjectError;

/**
 * Format and range checks of request fields (IP, mask, MAC, host, numbers, text length), and the
 * text of bean validation errors. Null input always fails.
 */
public class Validator {

    /** Six hex pairs split by dashes, in either case. */
    private static final Pattern DASH_MAC = Pattern.compile("^[0-9A-Fa-f]{2}(-[0-9A-Fa-f]{2}){5}$");

    /** Six hex pairs split by colons, in either case. */
    private static final Pattern COLON_MAC = Pattern.compile("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$");

    /**
     * Passes the answer from IpValidator.isValidIp through unchanged; validatorMask runs the same
     * check first.
     */
    public static boolean validatorIp(String ip) {
        return IpValidator.isValidIp(ip);
    }

    /**
     * True for a dotted IPv4 netmask whose one bits are contiguous, such as 255.255.255.0;
     * 0.0.0.0 and 255.255.255.255 are refused.
     */
    public static boolean validatorMask(String mask) {
        if (!IpValidator.isValidIp(mask)) {
            return false;
        }
        long value = 0;
        for (String part : mask.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        // Both of these pass the contiguity test below, so they are refused here.
        if (value == 0 || value == 0xFFFFFFFFL) {
            return false;
        }
        long inverted = ~value & 0xFFFFFFFFL;
        return (inverted & (inverted + 1)) == 0;
    }

    /**
     * True for a MAC such as AA-BB-CC-DD-EE-FF.
     */
    public static boolean validatorMac(String mac) {
        return mac != null && DASH_MAC.matcher(mac).matches();
    }

    /**
     * True for a MAC such as aa:bb:cc:dd:ee:ff.
     */
    public static boolean validatorColonMac(String mac) {
        return mac != null && COLON_MAC.matcher(mac).matches();
    }

    /**
     * True when the value is not null and min &lt;= value &lt;= max.
     */
    public static boolean validatorNumber(Integer value, int min, int max) {
        return IpValidator.isInRange(value, min, max);
    }

    /**
     * True when the text is not null and has min to max characters.
     */
    public static boolean validatorStr(String text, int min, int max) {
        return IpValidator.checkLength(text, min, max);
    }

    /**
     * The default messages of the errors, one per line.
     */
    public static String formatValidateErrorMessage(List<ObjectError> errors) {
        StringBuilder sb = new StringBuilder();
        if (errors != null) {
            for (ObjectError error : errors) {
                // The separator goes only between messages, so there is no trailing newline, and a
                // null or empty list gives "".
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(error.getDefaultMessage());
            }
        }
        return sb.toString();
    }
}
