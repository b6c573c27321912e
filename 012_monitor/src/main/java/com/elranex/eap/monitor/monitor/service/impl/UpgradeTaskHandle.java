/*
 * Per-model handle kept in the service's upgradeTaskHandles map, holding the futures of a download
 * and an upgrade, a retry counter and an error code. The error code starts as NO_ERROR, and
 * FirmwareDownloadCallback overwrites it under the service lock when a download fails. The
 * no-argument constructor leaves both futures and the counter null.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.multicontrol.ResErrorCode;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

class UpgradeTaskHandle {
    private Future downloadFuture;

    private AtomicInteger retries;

    private Future upgradeFuture;

    private ResErrorCode errorCode = ResErrorCode.NO_ERROR;

    UpgradeTaskHandle() {
    }

    UpgradeTaskHandle(Future downloadFuture, AtomicInteger retries, Future upgradeFuture) {
        this.downloadFuture = downloadFuture;
        this.retries = retries;
        this.upgradeFuture = upgradeFuture;
    }

    public Future getDownloadFuture() {
        return downloadFuture;
    }

    public void setDownloadFuture(Future downloadFuture) {
        this.downloadFuture = downloadFuture;
    }

    public AtomicInteger getRetries() {
        return retries;
    }

    public void setRetries(AtomicInteger retries) {
        this.retries = retries;
    }

    public Future getUpgradeFuture() {
        return upgradeFuture;
    }

    public void setUpgradeFuture(Future upgradeFuture) {
        this.upgradeFuture = upgradeFuture;
    }

    public ResErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ResErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
