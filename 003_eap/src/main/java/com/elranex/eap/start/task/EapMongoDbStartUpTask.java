/*
 * Starts the MongoDB server, reusing one instance stored in the task context under
 * context.mongodb.server so repeated runs share it, and creating and storing it on first use.
 * Returns 0 if start throws anything, else 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.server.EapMongoDbServer;
import com.elranex.eap.start.server.EapServer;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;

public class EapMongoDbStartUpTask extends EapAbstractTask{
    
    @Override
    public int execute(TaskContext taskContext) {
        EapServer mongoDbServer = null;
        if(null != taskContext.getAttribute("context.mongodb.server")){
            mongoDbServer = (EapMongoDbServer) taskContext.getAttribute("context.mongodb.server");
        } else{
            mongoDbServer = new EapMongoDbServer();
            taskContext.setAttribute("context.mongodb.server", mongoDbServer);
        }
        
        try{
            mongoDbServer.start();
        } catch(Exception e){
            return 0;
        }
        return 1;
    }

}
