/*
 * Mutable holder for one keyed entry with a detail text, a priority, a retry count and a last
 * code.
 */
package com.elranex.eap.monitor.monitor.realtime;

public class RealtimeEntry {

    private String keyName;
    private String detail;
    private Integer priority;
    /**
     * Each numeric field starts at -1. retryCount gets it here, and priority and lastCode get it
     * in the constructor. The setters also accept null.
     */
    private Integer retryCount = -1;
    private Integer lastCode;

    public String getKeyName() {
        return keyName;
    }

    public String getDetail() {
        return detail;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public Integer getLastCode() {
        return lastCode;
    }

    public void setLastCode(Integer lastCode) {
        this.lastCode = lastCode;
    }

    public RealtimeEntry(){
        this.priority = -1;
        this.lastCode = -1;
    }
}
