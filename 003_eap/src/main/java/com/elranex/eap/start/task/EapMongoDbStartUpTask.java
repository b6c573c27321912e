package com.elranex.eap.start.task;

import com.elranex.eap.start.server.EapMongoDbServer;
import com.elranex.eap.start.server.EapServer;
import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.EapTaskContext;

public class EapMongoDbStartUpTask extends EapAbstractTask{
    
    @Override
    public int execute(EapTaskContext taskContext) {
        EapServer mongoDbServer = null;
        // Reuses the server stored under context.mongodb.server, creating and storing it on first
        // run, so repeated runs act on one instance.
        if(null != taskContext.getValue("context.mongodb.server")){
            mongoDbServer = (EapMongoDbServer) taskContext.getValue("context.mongodb.server");
        } else{
            mongoDbServer = new EapMongoDbServer();
            taskContext.setValue("context.mongodb.server", mongoDbServer);
        }
        
        try{
            mongoDbServer.start();
        } catch(Exception e){
            return 0;
        }
        return 1;
    }

}
