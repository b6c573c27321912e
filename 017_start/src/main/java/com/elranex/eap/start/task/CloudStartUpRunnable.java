/*
 * Starts the cloud side of the application in the background when the device service reports cloud
 * access as enabled, and otherwise only logs that it is forbidden. Logging goes through the
 * start-up task's shared static logger.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.elranex.eap.monitor.cloud.device.service.ICloudDeviceService;
import com.elranex.eap.monitor.cloud.task.CloudTaskManager;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import org.apache.commons.lang.StringUtils;

class CloudStartUpRunnable implements Runnable {
   final EapCloudStartUpTask startUpTask;

   CloudStartUpRunnable(EapCloudStartUpTask startUpTask) {
      this.startUpTask = startUpTask;
   }

   @Override
   public void run() {
      // The service is looked up by bean name on each run, so the web application context must
      // already be initialised.
      ICloudDeviceService cloudDeviceService = (ICloudDeviceService)WebApplicationContextHolder.getWebApplicationContext().getBean("cloudDeviceService");
      boolean cloudAccessEnable = cloudDeviceService.checkCloudAccessEnable();
      EapCloudStartUpTask.logger.debug("Cloud Access Enable is {}", cloudAccessEnable);
      if (cloudAccessEnable) {
         // The cloud service is only started once the device has an id
         if (!StringUtils.isEmpty(cloudDeviceService.getDeviceId())) {
            CloudConnectionManager.getInstance().start();
            EapCloudStartUpTask.logger.info("Cloud service is started.");
         }

         // The task manager starts whenever access is enabled, even when a missing device id kept
         // the connection manager stopped.
         CloudTaskManager.getInstance().start();
      } else {
         EapCloudStartUpTask.logger.info("Cloud service is forbidden.");
      }

   }
}
