/*
 * Startup task that runs CloudStartUpRunnable on a new thread and returns 1 at once. It neither
 * waits for that work nor learns whether it succeeds.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapCloudStartUpTask extends AbstractTask {
    static final Logger logger = LoggerFactory.getLogger(EapCloudStartUpTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapCloudStartUpTask is {}.", System.currentTimeMillis());
        Thread thread = new Thread(new CloudStartUpRunnable(this));
        thread.start();
        logger.debug("Time of end EapCloudStartUpTask is {}.", System.currentTimeMillis());
        return 1;
    }
}
