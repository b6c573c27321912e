/*
 * Starts the Netty server as a startup step, returning 1 when start completes and 0 on
 * EapStartException; other exceptions pass through to the caller.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.start.server.EapNettyServer;
import com.elranex.eap.start.server.EapServer;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;

public class EapNettyStartUpTask extends EapAbstractTask{
    
    @Override
    public int execute(TaskContext taskContext) {
        try{
            EapServer server = new EapNettyServer();
            server.start();
            
            return 1;
        } catch(EapStartException e){
        }
        return 0;
    }

}
