/*
 * Mutable record of one proxy request kept by ProxyStateManager: its type, result code and
 * message, a finished flag and a reference count. It has no locking of its own.
 */
package com.elranex.eap.monitor.cloud.proxy.state;

import com.elranex.eap.monitor.cloud.proxy.constant.ProxyRequestType;

class RequestInfo
{
    private ProxyRequestType type;
    private int resultCode;
    private String message;
    private boolean finished;
    private int refCount;

    public RequestInfo(ProxyRequestType type)
    {
        this.type = type;
        this.finished = false;
        // The entry starts with one reference, held by the registration itself, so a single
        // releaseRequest removes an entry nobody else has taken.
        this.refCount = 1;
        this.resultCode = 0;
        this.message = null;
    }

    public ProxyRequestType getType() { return type; }

    public void setType(ProxyRequestType type) { this.type = type; }

    public int getResultCode() { return resultCode; }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

    public void setRefCount(int refCount) { this.refCount = refCount; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public boolean isFinished() { return finished; }

    public void setFinished(boolean finished) { this.finished = finished; }

    public int getRefCount() { return refCount; }

    /**
     * Both counters return the new value, which ProxyStateManager compares with zero.
     */
    public int incrementRefCount() { return ++refCount; }

    public int decrementRefCount()
    {
        return --refCount;
    }
}
