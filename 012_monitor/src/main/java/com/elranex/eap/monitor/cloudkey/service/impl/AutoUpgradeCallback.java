/*
 * Download listener that, after a successful firmware download, checks the upgrade time with both
 * flags false and starts cloudKeyUpgrade(true) only on SUCCESS. Its ready and failed events do
 * nothing.
 */
package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.monitor.kickout.DownloadListener;
import com.elranex.eap.multicontrol.ResErrorCode;

class AutoUpgradeCallback implements DownloadListener
{
    final CloudKeyServiceImpl service;

    AutoUpgradeCallback(CloudKeyServiceImpl service)
    {
        this.service = service;
    }

    @Override
    public void ready()
    {

    }

    @Override
    public void success(String md5)
    {
        // When this check does not return SUCCESS, no upgrade is started and nothing is logged.
        if(service.getCloudKeyUpgradeTime(false, false).getErrorCode() == ResErrorCode.SUCCESS.getCode())
        {
            service.cloudKeyUpgrade(true);
        }
    }

    @Override
    public void failed(String md5, Throwable t)
    {

    }
}
