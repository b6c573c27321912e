/*
 * Kinds of proxy request with fixed integer codes; ProxyStateManager records CONNECT and RECONNECT
 * ids as the last connecting one.
 */
package com.elranex.eap.monitor.cloud.proxy.constant;

public enum ProxyRequestType
{
    INVALID_REQUEST(0), CONNECT(1), RECONNECT(2), RESUME_SERVER_KEY(3),
    WAIT_CONNECT(4);

    private int code;

    public int getCode()
    {
        return code;
    }

    ProxyRequestType(int code)
    {
        this.code = code;
    }
}
