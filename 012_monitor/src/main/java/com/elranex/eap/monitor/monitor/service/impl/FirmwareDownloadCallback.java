/*
 * Wraps another download callback for one EAP model's firmware and adds logging and cleanup around
 * it. Start is passed straight through. Success first has the model firmware service clean old
 * firmware for space, then forwards the local path. Failure deletes the file at firmwarePath,
 * forwards the error, and records an error code on that model's upgrade task handle under the
 * service lock.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.monitor.firmware.DownloadCallback;
import com.elranex.eap.monitor.firmware.FirmwareFileHelper;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

class FirmwareDownloadCallback implements DownloadCallback {
    final ApService service;
    final DownloadCallback delegate;
    final String eapModel;
    final String firmwarePath;

    FirmwareDownloadCallback(ApService service, DownloadCallback delegate, String eapModel, String firmwarePath) {
        this.service = service;
        this.delegate = delegate;
        this.eapModel = eapModel;
        this.firmwarePath = firmwarePath;
    }

    @Override
    public void onDownloadStart() {
        delegate.onDownloadStart();
    }

    @Override
    public void onDownloadSuccess(String localPath) {
        ApService.log.info("Succeeded to download EAP({})'s firmware.", eapModel);
        // The cleanup finishes before the delegate's success handler is called.
        service.modelFwService.cleanOldEAPFwForSpace();
        delegate.onDownloadSuccess(localPath);
    }

    @Override
    public void onDownloadFailure(String errorMessage, Throwable throwable) {
        ApService.log.info("Failed to download EAP({})'s firmware.", eapModel);
        // The file at firmwarePath is deleted before the delegate learns of the failure.
        FirmwareFileHelper.deleteFile(firmwarePath);
        delegate.onDownloadFailure(errorMessage,throwable);
        synchronized (service.lock){
            UpgradeTaskHandle taskHandle = service.upgradeTaskHandles.get(eapModel);
            // The mapping matches the per-AP callback: the four network exception types give
            // NETWORK_ERROR, and any other cause or a null throwable gives DOWNLOAD_FAILED.
            if (throwable != null && (throwable instanceof SocketException || throwable instanceof SocketTimeoutException
                    || throwable instanceof ConnectTimeoutException
                    || throwable instanceof UnknownHostException )){
                taskHandle.setErrorCode(ResErrorCode.NETWORK_ERROR);
            }else{
                taskHandle.setErrorCode(ResErrorCode.DOWNLOAD_FAILED);
            }
        }
    }
}
