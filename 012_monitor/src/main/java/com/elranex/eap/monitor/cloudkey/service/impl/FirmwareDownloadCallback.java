/*
 * Wraps another DownloadListener and records each download event in the service's shared state
 * before passing it on. On ready it stores the firmware URL. On success or failure it stores the
 * md5 and returns upgradeState to IDLE while holding service.stateLock, then forwards the event
 * inside the same lock. On failure it also sets downloadResult, classing socket, timeout and
 * unknown-host errors as network errors and everything else as a plain download failure.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.domain.cloud.ModelFw;
import com.elranex.eap.monitor.kickout.DownloadListener;
import com.elranex.eap.multicontrol.ResErrorCode;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

class FirmwareDownloadCallback implements DownloadListener
{
    final CloudKeyServiceImpl service;

    final ModelFw firmware;

    final DownloadListener callback;

    FirmwareDownloadCallback(CloudKeyServiceImpl service, ModelFw firmware, DownloadListener callback)
    {
        this.service = service;
        this.firmware = firmware;
        this.callback = callback;
    }

    @Override
    public void ready()
    {
        service.firmwareUrl = firmware.getFwUrl();
        callback.ready();
    }

    @Override
    public void success(String md5)
    {
        CloudKeyServiceImpl.LOG.info("Succeeded to download cloud key firmware, file md5 is {}.", md5);
        synchronized (service.stateLock)
        {
            service.firmwareMd5 = md5;
            service.upgradeState = UpgradeState.IDLE;
            // The wrapped listener runs while stateLock is still held, so it already sees the
            // state as IDLE.
            callback.success(md5);
        }
    }

    @Override
    public void failed(String md5, Throwable t)
    {
        CloudKeyServiceImpl.LOG.info("Failed to download cloud key firmware.");
        synchronized (service.stateLock)
        {
            service.firmwareMd5 = md5;
            service.upgradeState = UpgradeState.IDLE;
            // The outcome code is written after the delegate returns but still inside the lock, so
            // other holders of stateLock see the md5, state and result together.
            callback.failed(md5, t);
            // For example, an UnknownHostException gives NETWORK_ERROR, while a null throwable or
            // any other exception type gives FAILED.
            if (t != null && ((t instanceof SocketException) || (t instanceof SocketTimeoutException) || (t instanceof ConnectTimeoutException) || (t instanceof UnknownHostException)))
            {
                service.downloadResult = ResErrorCode.CLOUD_KEY_FW_DOWNLOAD_NETWORK_ERROR;
            }
            else
            {
                service.downloadResult = ResErrorCode.CLOUD_KEY_FW_DOWNLOAD_FAILED;
            }
        }
    }
}
