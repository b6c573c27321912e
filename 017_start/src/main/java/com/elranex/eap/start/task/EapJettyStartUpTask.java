/*
 * Starts the Jetty server on the calling thread, so the task ends only when start returns. A
 * StartupException is logged and gives 0; otherwise the result is 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.start.service2.JettyServer;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapJettyStartUpTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapJettyStartUpTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapJettyStartUpTask is {}.", System.currentTimeMillis());
        try {
            new JettyServer().start();
        } catch (StartupException e) {
            logger.warn(e.toString(), e);
            return 0;
        }
        logger.debug("Time of end EapJettyStartUpTask is {}.", System.currentTimeMillis());
        return 1;
    }
}
