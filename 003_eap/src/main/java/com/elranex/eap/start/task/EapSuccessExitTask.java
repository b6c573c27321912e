/*
 * Final step on a successful startup: marks the controller as started, sends a STARTED message
 * with its status text, then reports success with 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.FacadeUtil;

public class EapSuccessExitTask extends EapAbstractTask{


    @Override
    public int execute(TaskContext taskContext) {

        Controller.setStarted(true);
        
        FacadeUtil.sendCommand(LaunchInfoBean.InfoType.STARTED, "EAP controller Started");
        
        return 1;
    }

}
