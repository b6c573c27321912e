/*
 * Ends the process after another controller has been found on the LAN, using the address stored in
 * EapControllerInfo. In GUI mode it reports the error and opens the other controller's address and
 * port. Otherwise it prints the message to standard error. Either way it exits with status 1, so
 * the return statement is never reached.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.system.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapControllerFoundExitTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapControllerFoundExitTask.class);

    @Override
    public int execute(TaskContext context) {
        String errorMsg = "An Omada Controller has been running on the PC " + EapControllerInfo.getIp() +
                " in the LAN. Please close this window and log into the running Omada Controller.";
        logger.warn(errorMsg);
        if (SystemUtil.isGuiMode()) {
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, errorMsg);
            SystemUtil.openUrl(EapControllerInfo.getIp(), EapControllerInfo.getPort());
        } else if (!SystemUtil.isGuiMode()) {
            System.err.println("An Omada Controller has been running on the PC " + EapControllerInfo.getIp() + " in the LAN. Going to exit");
        }
        System.exit(1);
        return 0;
    }
}
