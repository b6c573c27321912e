/*
 * Mutable per-AP upgrade record kept in the service's upgradeStatuses map. It holds a name, a
 * firmware version, a state, an error code, a retry counter and the thread doing the work. A new
 * record starts with NO_ERROR and a retry count of zero, while state, name, version and thread
 * stay null until they are set. ApDownloadCallback writes the state, thread and error code under
 * the service lock.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.concurrent.atomic.AtomicInteger;

class UpgradeStatus {
    final ApService service;

    private String apName;

    private ResErrorCode errorCode;

    private String fwVersion;

    private UpgradeState state;

    /**
     * Set by ApDownloadCallback to the thread that runs the download.
     */
    private Thread thread;

    private AtomicInteger retryCount;

    UpgradeStatus(ApService service) {
        this.service = service;
        errorCode = ResErrorCode.NO_ERROR;
        retryCount = new AtomicInteger();
    }

    public String getApName() {
        return apName;
    }

    public void setApName(String apName) {
        this.apName = apName;
    }

    public ResErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public UpgradeState getState() {
        return state;
    }

    public void setState(UpgradeState state) {
        this.state = state;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public AtomicInteger getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(AtomicInteger retryCount) {
        this.retryCount = retryCount;
    }
}
