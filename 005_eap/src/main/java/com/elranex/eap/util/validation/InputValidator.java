package com.elranex.eap.util.validation;

import org.apache.commons.lang.StringUtils;

import java.util.regex.Pattern;

/**
 * Regex checks for user input; a blank input always fails, even if the minimum length is zero.
 */
public class InputValidator {

  private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9.!#$%^&’*+/=?_`{|}~-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+$",
            Pattern.CASE_INSENSITIVE);

  /**
   * validate email pattern
   *
   * @param email input email pattern
   * @return true or false for the validation result
   */
  public static boolean isValidEmail(final String email) {
    if (StringUtils.isBlank(email)) {
      return false;
    }

    if (EMAIL_PATTERN.matcher(email).matches()) {
      return true;
    }
    return false;
  }


  /**
   * validate alphanumeric and dash pattern
   *
   * @param input           input string
   * @param minLengthOfBase the min length of input string
   * @param maxLengthOfBase the max length of input string
   * @return true or false for the validation result
   */
  public static boolean isValidAlnumDash(String input, int minLengthOfBase, int maxLengthOfBase) {
    // The bounds go straight into a quantifier; a minimum above the maximum makes the pattern fail
    // to compile and throw at match time.
    String regex = String.format("^[a-zA-Z0-9_-]{%d,%d}$", minLengthOfBase, maxLengthOfBase);
    if (StringUtils.isBlank(input)) {
      return false;
    }
    if (Pattern.matches(regex, input)) {
      return true;
    }
    return false;
  }


  /**
   * validate alphanumeric pattern
   *
   * @param input           input string
   * @param minLengthOfBase the min length of input string
   * @param maxLengthOfBase the max length of input string
   * @return true or false for the validation result
   */
  public static boolean isValidAlnum(String input, int minLengthOfBase, int maxLengthOfBase) {
    String regex = String.format("^[0-9a-zA-Z]{%d,%d}$", minLengthOfBase, maxLengthOfBase);
    if (StringUtils.isBlank(input)) {
      return false;
    }
    if (Pattern.matches(regex, input)) {
      return true;
    }
    return false;
  }

  /**
   * validate Chinese or alphanumeric and dash pattern
   *
   * @param input           input string
   * @param minLengthOfBase the min length of input string
   * @param maxLengthOfBase the max length of input string
   * @return true or false for the validation result
   */
  public static boolean isValidChineseOrAlnum(String input, int minLengthOfBase,
                                              int maxLengthOfBase) {
    // The range 4E00 to 9FA5 covers CJK unified ideographs, each counted as one character toward
    // the length bounds.
    String regex = String.format("^[\u4e00-\u9fa5A-Za-z0-9_-]{%d,%d}$", minLengthOfBase,
            maxLengthOfBase);
    if (StringUtils.isBlank(input)) {
      return false;
    }
    if (Pattern.matches(regex, input)) {
      return true;
    }
    return false;
  }
}
