/*
 * Lists the causes carried by an offline message, each bound to a fixed integer code that getCode
 * returns.
 */
package com.elranex.eap.monitor.offline;

/**
 * 下线消息的cause。
 */
public enum TerminateCause{
    USER_REQUEST(1),
    IDLE_TIMEOUT(4),
    SESSION_TIMEOUT(5),
    NAS_REQUEST(10);;
    
    private int code;

    private TerminateCause(int code) {
        this.code = code;
    }
    
    /**
     * 对应的下线信息。
     * @return
     */
    public int getCode() {
        return code;
    }
}
