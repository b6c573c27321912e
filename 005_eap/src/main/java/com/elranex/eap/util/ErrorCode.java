/*
 * Enumerates result codes, each pairing a fixed numeric code with a readable message. OK is 0, and
 * each failure constant has a distinct negative code.
 */
package com.elranex.eap.util;

public enum ErrorCode
{
    OK(0, "Everything OK"),
    GENERAL_ERROR(-1, "General error"),
	CONNECTION_TIMEOUT(-1000, "Connection Timeout"),
	HTTP_CLIENT_EXECUTE_ERROR(-1001,"HttpClient execute error");

    private ErrorCode(int v, String m)
    {
        code = v;
        message = m;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
 
    private int code;
    private String message;

}
