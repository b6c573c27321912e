/*
 * Startup task that starts a UdpDiscoveryServer on its own thread and returns 1 immediately. A
 * failure inside the server happens on that thread and never changes this task's result.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.search.UdpDiscoveryServer;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapControllerDiscoveryStartUpTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapControllerDiscoveryStartUpTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapControllerDiscoveryStartUpTask is {}.", System.currentTimeMillis());
        // A new server is made on each run, and no reference to it is kept here.
        Thread task = new Thread(() -> new UdpDiscoveryServer().start());
        task.start();
        logger.debug("Time of end EapControllerDiscoveryStartUpTask is {}.", System.currentTimeMillis());

        return 1;
    }
}
