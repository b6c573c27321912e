/*
 * Final start-up step: marks the controller as started and announces it to the launch reporter,
 * the log and the console.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.LaunchInfoReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapSuccessExitTask extends AbstractTask {
   private static final Logger log = LoggerFactory.getLogger(EapSuccessExitTask.class);

   public int execute(TaskContext context) {
      // The started flag is set before any report, so the flag is already true when the STARTED
      // report goes out.
      Controller.setStarted(true);
      LaunchInfoReporter.report(InfoType.STARTED, "Omada Controller started");
      log.info("Omada Controller started");
      System.out.println("Omada Controller started");
      return 1;
   }
}
