/*
 * Starts the JettyServer on the calling thread, unlike the cloud and Netty tasks, so startup waits
 * for it. A StartException is logged as a warning and gives 0; success gives 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.exception.StartException;
import com.elranex.eap.start.server.JettyServer;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapJettyStartUpTask extends com.elranex.eap.task.AbstractTask {
    private static final Logger log = LoggerFactory.getLogger(EapJettyStartUpTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("start EapJettyStartUpTask.");
        try {
            new JettyServer().start();
        } catch (StartException e) {
            log.warn(e.toString(), e);
            return 0;
        }
        log.debug("End start EapJettyStartUpTask.");
        return 1;
    }
}
