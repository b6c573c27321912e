/*
 * Checks once a day for newer firmware for the controller and its managed devices. On a software
 * controller it goes on only when cloud access is enabled and an owner with a non-blank account
 * name exists. On other controllers it first checks the cloud key's own firmware. Both paths then
 * check the managed devices' firmware, and a failed check is only logged.
 */
package com.elranex.eap.monitor.cloud.task;

import com.elranex.eap.domain.cloud.CloudUser;
import com.elranex.eap.monitor.cloud.clouduser.service.CloudUserService;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时检测固件升级信息
 */
@Component("checkFwTask")
public class CheckFwTask
{
    private static final Logger logger = LoggerFactory.getLogger(CheckFwTask.class);

    @Autowired
    private ICloudDeviceService cloudDeviceService;

    @Autowired
    private ApService2 managedDeviceService;

    @Autowired
    private CloudKeyService cloudKeyService;
    
    @Autowired
    private CloudUserService cloudUserService;

    /**
     * The one-day delay is counted from the end of the previous run.
     */
    @Scheduled(fixedDelay = 86400000L)
    // 86400000 = 1d * 24h * 60min * 60s * 1000ms
    public void checkFirmware()
    {
        if (CommonUtils.isSoftwareController())
        {
            CloudUser owner = cloudUserService.getOwner();
            if (!cloudDeviceService.checkCloudAccessEnable() || owner == null || StringUtils.isBlank(owner.getAccountName()))
            {
                return;
            }
        }
        else
        {
            // Auto-download is off, and a failure here is only logged, so the managed-device check
            // below still runs.
            if (cloudKeyService.onlineCheckCKLastFw(false).getCode() != ResErrorCode.SUCCESS.getCode())
            {
                logger.info("Failed to check last firmware of cloud key.");
            }
        }
        
        // Reached on both controller types once the software-controller guard passes.
        if (managedDeviceService.onlineCheckEAPLastFw(false, null).getCode() != ResErrorCode.SUCCESS.getCode())
        {
            logger.info("Failed to check last firmwares of managed devices.");
        }
    }

}
