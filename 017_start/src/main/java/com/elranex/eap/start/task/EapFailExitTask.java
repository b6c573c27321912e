/*
 * Final startup task: it logs the failure, also prints it to standard error outside GUI mode, and
 * exits the JVM with status 1, so it never returns.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.system.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapFailExitTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapFailExitTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.error("Failed to start omada controller, going to exit");
        if (!SystemUtil.isGuiMode()) {
            System.err.println("Failed to start omada controller, going to exit");
        }
        System.exit(1);
        return 0;
    }
}
