/*
 * Logs the startup failure, echoes it to stderr when no GUI is present, and ends the process with
 * status 1, so nothing after this task runs.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.system.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapFailExitTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapFailExitTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.error("Failed to start omada controller, going to exit");
        if (!SystemUtil.isGuiMode()) {
            System.err.println("Failed to start omada controller, going to exit");
        }
        System.exit(1);
        return 0;
    }

}
