/*
 * Starts a controller discovery server as a startup step and reports success with 1; nothing is
 * caught here, so any exception from start reaches the caller.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.search.EapControllerDiscoveryServer;
import com.elranex.eap.start.server.EapServer;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;

public class EapControllerDiscoveryStartUpTask extends EapAbstractTask{
    
    @Override
    public int execute(TaskContext taskContext) {
        
        EapServer discoveryServer = new EapControllerDiscoveryServer();
        discoveryServer.start();
        return 1;
    }

}
