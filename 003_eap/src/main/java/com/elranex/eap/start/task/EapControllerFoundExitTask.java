/*
 * Ends startup when another controller has already been found: it reports that controller's host,
 * sends a STOP command, then opens a URL built from the stored ip and port.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.search.domain.EapControllerInfo;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.system.SystemUtil;

public class EapControllerFoundExitTask extends EapAbstractTask{
    @Override
    public int execute(TaskContext taskContext) {
        
        
        FacadeUtil.sendCommand(LaunchInfoBean.InfoType.MSG, "Found EAP Controller started at host " + EapControllerInfo.getIp());

        // The STOP command carries no message text, so null is passed.
        FacadeUtil.sendCommand(LaunchInfoBean.InfoType.STOP, null);
        
        SystemUtil.openUrl(EapControllerInfo.getIp(), EapControllerInfo.getPort());
        
        return 1;
    }

}
