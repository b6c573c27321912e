/*
 * Starts MongoDB through a MongoDbServer kept in the task context under context.mongodb.server. A
 * repeat run therefore reuses the same instance instead of making a new one. Any exception gives
 * 0.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.server.MongoDbServer;
import com.elranex.eap.task.TaskContext;

public class EapMongoDbStartUpTask extends com.elranex.eap.task.AbstractTask {

    @Override
    public int execute(TaskContext taskContext) {
        MongoDbServer server = null;
        if (null != taskContext.get("context.mongodb.server")) {
            server = (MongoDbServer) taskContext.get("context.mongodb.server");
        } else {
            server = new MongoDbServer();
            taskContext.put("context.mongodb.server", server);
        }
        try {
            server.start();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
