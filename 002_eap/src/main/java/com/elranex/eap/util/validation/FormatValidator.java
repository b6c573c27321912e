/*
 * Static format checks on user input, each matching the whole string against a regular expression.
 * Null or empty input always fails before any pattern is applied, and the length-bounded checks
 * build their pattern on each call from inclusive bounds.
 */
package com.elranex.eap.util.validation;

import org.apache.commons.lang.StringUtils;

import java.util.regex.Pattern;

public class FormatValidator {

    private static final String EMAIL_REGEX = "^[a-zA-Z0-9_+.-]+\\@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9]{2,6}$";
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-zA-Z0-9_+.-]+\\@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9]{2,6}$",
                    Pattern.CASE_INSENSITIVE);

    public static boolean isValidEmail(String email) {
        if (StringUtils.isEmpty(email)) return false;
        else {
            return EMAIL_PATTERN.matcher(email).matches();
        }
    }

    public static boolean isValidUsername(String username, int from, int to) {
        // Bounds are inclusive: from 4 and to 16 gives ^[a-zA-Z0-9_-]{4,16}$. A from larger than
        // to makes Pattern throw PatternSyntaxException.
        String regex = String.format("^[a-zA-Z0-9_-]{%d,%d}$", from, to);
        // The empty check comes first, so an empty name fails even when from is 0.
        if (StringUtils.isEmpty(username)) return false;
        else {
            return Pattern.matches(regex, username);
        }
    }

    public static boolean isAlphanumericLength(String username, int from, int to) {
        String regex = String.format("^[0-9a-zA-Z]{%d,%d}$", from, to);
        if (StringUtils.isEmpty(username)) return false;
        else {
            return Pattern.matches(regex, username);
        }
    }

    public static boolean isValidChineseName(String name, int from, int to) {
        // Accepts CJK ideographs in U+4E00 to U+9FA5 together with ASCII letters, digits,
        // underscore and hyphen, each counting as one character toward the length bounds.
        String regex = String.format("^[\u4e00-\u9fa5A-Za-z0-9_-]{%d,%d}$", from, to);
        if (StringUtils.isEmpty(name)) return false;
        else {
            return Pattern.matches(regex, name);
        }
    }
}
