/*
 * Integer error_code values: success is zero and each failure code is negative.
 */
package com.elranex.eap.monitor.cloud.constants;

public class ErrorCodes {
  // error_code definitions
  public static final int CODE_SUCCESS = 0;
  public static final int CODE_ERR_25001 = -25001;
  public static final int CODE_ERR_25002 = -25002;
  public static final int CODE_ERR_20501 = -20501;
  public static final int CODE_ERR_20590 = -20590;
}
