/*
 * Constants shared by the proxy client: keys named after server fields, fixed limits, request path
 * templates, and header and content-type values.
 */
package com.elranex.eap.monitor.cloud.proxy.constant;

public class ProxyConstants
{
    public static final String SERVER_KEY = "serverKey";
    public static final String EXPIRES_IN = "expiresIn";
    public static final String SERVER_URL = "serverUrl";
    public static final String HELLO_INTERVAL = "helloInterval";
    public static final String CONNECTION_TIMEOUT = "connectionTimeout";
    public static final int MAX_CONNECTIONS = 40;
    public static final long IDLE_TIMEOUT_SECONDS = 180L;

    /**
     * These path templates hold %s placeholders. The connect template takes the device id and then
     * the device token; the other three take only the device id.
     */
    public static final String CONNECT_PATH =
            "/proxy/v1/connect?deviceId=%s&deviceToken=%s";
    public static final String RECONNECT_PATH =
            "/proxy/v1/reconnect?deviceId=%s";
    public static final String RESUME_SERVER_KEY_PATH =
            "/proxy/v1/resumeServerKey?deviceId=%s";
    public static final String HELLO_PATH = "/proxy/v1/hello?deviceId=%s";

    public static final String TRANSFER_STREAM_PATH = "/proxy/transferStream";
    public static final String HEADER_ORIGIN_REQUEST_URI =
            "Origin-Request-URI";
    /**
     * ProxyHttpClientImpl sets this request id header on the connect, reconnect and post requests
     * it builds.
     */
    public static final String HEADER_REQUEST_ID = "X-Request-Id";
    public static final String HEADER_TRANSFER_ID = "X-Transfer-Id";
    public static final String HELLO_TYPE = "Hello";
    public static final String ENCODE_TYPE = "Encode";
    public static final String BASE64_ENCODING = "base64";
    /**
     * Sent as the Accept header on connect and reconnect requests.
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
}
