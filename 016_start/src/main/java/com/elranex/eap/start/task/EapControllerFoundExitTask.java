/*
 * Ends the process once another controller has been found on the LAN, using the IP and port held
 * in EapControllerInfo.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.LaunchInfoNotifier;
import com.elranex.eap.util.system.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapControllerFoundExitTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapControllerFoundExitTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        String info1 = "An Omada Controller has been running on the PC " + EapControllerInfo.getIp() + " in the LAN. Please close this window and log into the running Omada Controller.";
        log.warn(info1);
        // In GUI mode the error goes to the launch window and the running controller's address is
        // opened for the user. Otherwise only a console message is printed.
        if (SystemUtil.isGuiMode()) {
            LaunchInfoNotifier.report(LaunchInfoBean.InfoType.ERROR, info1);

            com.elranex.eap.util.system.SystemUtil.openUrl(EapControllerInfo.getIp(), EapControllerInfo.getPort());
        } else if (!SystemUtil.isGuiMode()) {
            System.err.println("An Omada Controller has been running on the PC " + EapControllerInfo.getIp() + " in the LAN. Going to exit");
        }
        // The process ends here with status 1 in both modes.
        System.exit(1);
        return 0;
    }

}
