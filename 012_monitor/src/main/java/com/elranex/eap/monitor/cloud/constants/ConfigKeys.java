package com.elranex.eap.monitor.cloud.constants;

/**
 * Key names used in configuration and in requests/responses.
 */
public class ConfigKeys {
  // Key names in config file
  public static final String KEY_DEVICE_ID = "deviceId";
  /**
   * The five keys below name the device identity, its token and its lifetime in the config file.
   */
  public static final String KEY_SERVICE_IDS = "serviceIds";
  public static final String KEY_DEVICE_TOKEN = "deviceToken";
  public static final String KEY_EXPIRES_IN = "expiresIn";
  public static final String KEY_SERVICE_URLS = "serviceUrls";

  // key names in request/response
  public static final String KEY_ERROR_CODE = "error_code";
  public static final String KEY_MSG = "msg";
  public static final String KEY_RESULT = "result";

  // application name
  public static final String APP_NAME = "nbu.omada.api";
}
