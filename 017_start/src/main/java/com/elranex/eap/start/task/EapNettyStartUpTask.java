/*
 * Launches the Netty servers on a background thread and returns 1 immediately. A StartupException
 * there is only logged, so a failed Netty start never changes this task's result.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.start.service2.NettyServerLauncher;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapNettyStartUpTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapNettyStartUpTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapNettyStartUpTask is {}.", System.currentTimeMillis());
        Thread task = new Thread(() -> {
            try {
                new NettyServerLauncher().start();
            } catch (StartupException e) {
                // Only this fixed message is logged; the exception's own details are not.
                logger.error("Failed to start netty server.");
            }
        });
        task.start();

        logger.debug("Time of end EapNettyStartUpTask is {}.", System.currentTimeMillis());
        return 1;

    }
}
