/*
 * Marks the controller as started, sends a STARTED message to the launch window, and logs and
 * prints the same text. It always returns 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.LaunchInfoNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapSuccessExitTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapSuccessExitTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        // The started flag is set before the notice goes out.
        com.elranex.eap.omadac.ControllerState.setStarted(true);
        LaunchInfoNotifier.report(InfoType.STARTED, "Omada Controller started");
        log.info("Omada Controller started");
        System.out.println("Omada Controller started");
        return 1;
    }

}
