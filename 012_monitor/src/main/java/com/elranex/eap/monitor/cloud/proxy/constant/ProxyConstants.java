/*
 * Shared constants for the proxy client: map key names, endpoint path templates, HTTP header
 * names, content type strings, message type codes and limits.
 */
package com.elranex.eap.monitor.cloud.proxy.constant;

public class ProxyConstants {
	
	public static final String SERVER_KEY = "serverKey";
	public static final String EXPIRES_IN = "expiresIn";
	public static final String SERVER_URL = "serverUrl";
	public static final String HELLO_INTERVAL = "helloInterval";
	public static final String CONNECTION_TIMEOUT = "connectionTimeout";
	
	public static final int MAX_FAILURES = 40;
	public static final long IDLE_TIMEOUT_SECONDS = 180; 
	/**
	 * Path templates are format strings, e.g. String.format(CONNECT_PATH, id, token) fills
	 * deviceId first, then deviceToken.
	 */
	public static final String CONNECT_PATH = "/proxy/v1/connect?deviceId=%s&deviceToken=%s"; 
	public static final String RECONNECT_PATH = "/proxy/v1/reconnect?deviceId=%s"; 
	/**
	 * RESUME_SERVER_KEY_PATH and HELLO_PATH are not final, so any code can reassign them at run
	 * time.
	 */
	public static String RESUME_SERVER_KEY_PATH = "/proxy/v1/resumeServerKey?deviceId=%s"; 
	public static String HELLO_PATH = "/proxy/v1/hello?deviceId=%s";
	public static final String TRANSFER_STREAM_PATH = "/proxy/transferStream"; 
	
	public static final String ORIGIN_REQUEST_URI_HEADER = "Origin-Request-URI";  
	/**
	 * ProxyHttpClientImpl puts the request id into this header on the requests it builds.
	 */
	public static final String REQUEST_ID_HEADER = "X-Request-Id"; 
	public static final String TRANSFER_ID_HEADER = "X-Transfer-Id";  
	
	public static final String HELLO_TYPE = "Hello";
	public static final String ENCODE_TYPE = "Encode";  
	public static final String BASE64_ENCODING = "base64";  
	public static final String JSON_CONTENT_TYPE = "application/json";  
	
	public static final int MESSAGE_TYPE_REQUEST = 1;
	public static final int MESSAGE_TYPE_RESPONSE = 2;
	public static final int MESSAGE_TYPE_STREAM = 3;
}
