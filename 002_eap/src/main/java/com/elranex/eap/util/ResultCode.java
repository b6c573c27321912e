package com.elranex.eap.util;

/**
 * Outcome of an outgoing HTTP request made through HttpRequest.
 */
public enum ResultCode {
    /**
     * OK is the only success value; the other two name how the request failed.
     */
    OK,
    CONNECTION_TIMEOUT,
    HTTP_CLIENT_EXECUTE_ERROR
}
