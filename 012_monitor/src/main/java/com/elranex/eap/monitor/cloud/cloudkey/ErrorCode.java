/*
 * Numeric result codes that PfpService writes under error_code in protocol responses, with zero
 * for success and grouped ranges for packet, JSON, parameter, protocol and type failures. Every
 * constant shown uses the code-only constructor, so getMessage returns null for each.
 */
package com.elranex.eap.monitor.cloud.cloudkey;

public enum ErrorCode {
  ERROR_SUCCESS(0),

  ERROR_INVALID_PACKET_FORMAT(1),

  ERROR_GENERIC(10000),

  ERROR_PARSE_JSON(11000),
  ERROR_PARSE_JSON_NULL(11001),
  ERROR_METHOD_NOT_FOUND(20000),
  ERROR_PARAMS_NOT_FOUND(20001),
  ERROR_PARAMS_WRONG_TYPE(20002),
  ERROR_PARAMS_WRONG_RANGE(20003),
  ERROR_INVALID_PARAMS(20004),
  ERROR_UNIDENTIFIED_PROTOCOL(21000),
  ERROR_UNIDENTIFIED_PROTOCOL_VERSION(21001),
  ERROR_UNIDENTIFIED_TYPE(22000),
  ;

  private int code;
  private String message;

  ErrorCode(int code) {
    this.code = code;
    message = null;
  }

  ErrorCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
