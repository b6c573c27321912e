package com.elranex.eap.monitor.cloudkey.service.impl;

import com.elranex.eap.monitor.callback.DownloadCallback;
import com.elranex.eap.multicontrol.ResErrorCode;

/**
 * After a download succeeds, upgrades automatically, but only if the upgrade-time check returns
 * SUCCESS.
 */
class AutoUpgradeCallback implements DownloadCallback
{
    final CloudKeyServiceImpl service;

    AutoUpgradeCallback(CloudKeyServiceImpl service)
    {
        this.service = service;
    }

    @Override
    public void onStart()
    {

    }

    @Override
    public void onSuccess(String md5)
    {
        // Both flags are false in this check. The upgrade is started with isAutoDownload set to
        // true.
        if(service.getCloudKeyUpgradeTime(false, false).getErrorCode() == ResErrorCode.SUCCESS.getCode())
        {
            service.cloudKeyUpgrade(true);
        }
    }

    @Override
    public void onFailure(String md5, Throwable t)
    {

    }
}
