/*
 * Starts MongoDB through a MongoService cached in the task context under context.mongodb.server,
 * so a repeated run reuses the same instance. Any exception from start gives 0; otherwise the
 * result is 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.service2.MongoService;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;

public class EapMongoDbStartUpTask extends AbstractTask {
    @Override
    public int execute(TaskContext context) {
        MongoService server = null;
        if (null != context.getAttribute("context.mongodb.server")) {
            server = (MongoService) context.getAttribute("context.mongodb.server");
        } else {
            server = new MongoService();
            context.setAttribute("context.mongodb.server", server);
        }
        try {
            server.start();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
