/*
 * Download callback for one AP's firmware that records progress in the service's shared
 * upgradeStatuses map under the service lock. Start sets the entry for eapName to DOWNLOADING and
 * stores the thread doing the download. Success passes the AP to the service's
 * adopt-after-download step, and failure records an error code on the entry.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.firmware.DownloadCallback;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

class ApDownloadCallback implements DownloadCallback {
    final ApService service;
    final String eapName;
    final Ap ap;

    ApDownloadCallback(ApService service, String eapName, Ap ap) {
        this.service = service;
        this.eapName = eapName;
        this.ap = ap;
    }

    @Override
    public void onDownloadStart() {
        synchronized (service.lock) {
            UpgradeStatus status = service.upgradeStatuses.get(eapName);
            status.setState(UpgradeState.DOWNLOADING);
            // The entry keeps the thread that runs the download.
            status.setThread(Thread.currentThread());
        }
    }

    @Override
    public void onDownloadSuccess(String localPath) {
        ApService.adoptAfterDownload(service, ap);
    }

    @Override
    public void onDownloadFailure(String errorMessage, Throwable throwable) {
        // The cause is mapped to an error code: a socket, socket-timeout, connect-timeout or
        // unknown-host exception gives NETWORK_ERROR, and anything else, including a null
        // throwable, gives DOWNLOAD_FAILED. An entry missing from the map is skipped.
        synchronized (service.lock) {
            UpgradeStatus status = service.upgradeStatuses.get(eapName);
            if (status != null) {
                if (throwable != null && (throwable instanceof SocketException || throwable instanceof SocketTimeoutException
                        || throwable instanceof ConnectTimeoutException
                        || throwable instanceof UnknownHostException )){
                    status.setErrorCode(ResErrorCode.NETWORK_ERROR);
                }else{
                    status.setErrorCode(ResErrorCode.DOWNLOAD_FAILED);
                }
            }
        }
    }
}
