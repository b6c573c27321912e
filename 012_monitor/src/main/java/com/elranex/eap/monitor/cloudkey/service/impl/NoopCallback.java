package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.monitor.callback.DownloadCallback;

/**
 * Download callback that ignores every event. It can be used as the inner callback of
 * FirmwareDownloadCallback when no follow-up action is wanted.
 */
class NoopCallback implements DownloadCallback
{
    final CloudKeyServiceImpl service;

    NoopCallback(CloudKeyServiceImpl service)
    {
        this.service = service;
    }

    @Override
    public void onStart()
    {
        // do nothing
    }

    @Override
    public void onSuccess(String md5)
    {
        // do nothing
    }

    @Override
    public void onFailure(String md5, Throwable t)
    {
        // do nothing
    }
}
