/*
 * Checks email addresses, user names, passwords and role names against regular expressions,
 * returning false for input StringUtil.isNull flags and otherwise requiring a full match.
 */
package com.elranex.eap.util.validator;

import com.elranex.eap.util.common.StringUtil;

import java.util.regex.Pattern;

public class UserValidator {
    private static final String EMAIL_REGEX = "^[a-zA-Z0-9_+.-]+\\@([a-zA-Z0-9-]+\\.)+[a-zA-Z0-9]{2,4}$"; //contain dot, symbol _ + - and .com(2 to 4 characters)
    private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);

    public static boolean isEmail(String email) {
        if (StringUtil.isNull(email))
            return false;
        if (EMAIL_PATTERN.matcher(email).matches())
            return true;
        return false;
    }

    public static boolean isUserName(String userName, int minLen, int maxLen) {
        // The bounds are formatted into the quantifier, so minLen 3 and maxLen 5 give {3,5}; the
        // pattern is compiled on every call.
        String userNamePattern = String.format("^[a-zA-Z0-9_-]{%d,%d}$", minLen, maxLen);
        if (StringUtil.isNull(userName))
            return false;
        if (Pattern.matches(userNamePattern, userName))
            return true;
        return false;
    }

    public static boolean isPassword(String password, int minLen, int maxLen) {
        String passwordPattern = String.format("^[0-9a-zA-Z]{%d,%d}$", minLen, maxLen);
        if (StringUtil.isNull(password))
            return false;
        if (Pattern.matches(passwordPattern, password))
            return true;
        return false;
    }

    public static boolean isRoleName(String rolename, int minLen, int maxLen) {
        String roleNamePattern = String.format("^[\u4E00-\u9FA5A-Za-z0-9_-]{%d,%d}$", minLen, maxLen);
        if (StringUtil.isNull(rolename))
            return false;
        if (Pattern.matches(roleNamePattern, rolename))
            return true;
        return false;
    }
}
