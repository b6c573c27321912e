/*
 * Starts the NettyServer on a separate thread and returns 1 without waiting. A StartException is
 * only logged inside that thread, so startup carries on even if the server fails.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.exception.StartException;
import com.elranex.eap.start.server.NettyServer;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapNettyStartUpTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapNettyStartUpTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("start EapNettyStartUpTask.");

        new Thread(() -> {
            try {
                new NettyServer().start();
            } catch (StartException e) {
                log.error("Failed to start netty server.");
            }
        }).start();
        log.debug("end start EapNettyStartUpTask.");
        return 1;
    }

}
