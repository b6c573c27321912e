package com.elranex.eap.monitor.cloud.proxy.proxyClient.model;

/**
 * The proxy server's JSON reply to a connect, reconnect or resume request: an error code (0 on
 * success), a message and a result.
 */
public class ProxyResponse {

    private int errorCode;
    private String msg;
    private Object result;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Only error code 0 is success. A response whose code was never set keeps the int default 0
     * and so also counts as success.
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }
}
