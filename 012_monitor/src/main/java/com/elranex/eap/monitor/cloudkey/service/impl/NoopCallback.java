/*
 * Download listener that ignores ready, success and failure, for callers that need no follow-up
 * after a download.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.monitor.kickout.DownloadListener;

class NoopCallback implements DownloadListener
{
    final CloudKeyServiceImpl service;

    NoopCallback(CloudKeyServiceImpl service)
    {
        this.service = service;
    }

    @Override
    public void ready()
    {
        // do nothing
    }

    @Override
    public void success(String md5)
    {
        // do nothing
    }

    @Override
    public void failed(String md5, Throwable t)
    {
        // do nothing
    }
}
