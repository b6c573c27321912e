/*
 * Runs on its own thread to bring up cloud access at startup. It takes the cloud device service
 * from the Spring web context and, on hardware controllers, first handles the cloud key upgrade
 * log. When cloud access is enabled, it starts the AWS service only if a device id is set, and
 * then connects the cloud client.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.monitor.cloud.aws.AwsClient;
import com.elranex.eap.monitor.cloud.client.CloudClient;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloudkey.service.ICloudKeyService;
import com.elranex.eap.util.PlatformUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import org.springframework.web.context.WebApplicationContext;

class CloudAccessStartUp implements Runnable {

    final EapCloudStartUpTask task;

    CloudAccessStartUp(EapCloudStartUpTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        ICloudDeviceService cloudDeviceService = (ICloudDeviceService) context.getBean("cloudDeviceService");
        // The cloud key service bean is looked up only on hardware platforms, so a software
        // controller never needs that bean to exist.
        if (!PlatformUtil.isSoftwareController()) {
            ICloudKeyService cloudKeyService = (ICloudKeyService) context.getBean("cloudKeyService");
            cloudKeyService.handleCloudKeyUpgradeLog();
        }
        boolean cloudAccessEnable = cloudDeviceService.checkCloudAccessEnable();
        EapCloudStartUpTask.log.debug("Cloud Access Enable is {}", cloudAccessEnable);
        if (cloudAccessEnable) {
            // only devices with a device id start the cloud service
            if (!StringUtil.isEmpty(cloudDeviceService.getDeviceId())) {
                AwsClient.getInstance().startService();
                EapCloudStartUpTask.log.info("Cloud service is started.");
            }
            // The connect call runs whenever cloud access is enabled, even when no device id was
            // found and the AWS service was skipped.
            CloudClient.getInstance().connect();

        } else {
            EapCloudStartUpTask.log.info("Cloud service is forbidden.");
        }
    }
}
