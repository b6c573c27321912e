/*
 * Starts cloud access on a new thread and returns 1 at once, so startup never waits on cloud
 * setup. Its logger is shared with CloudAccessStartUp.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapCloudStartUpTask extends com.elranex.eap.task.AbstractTask {

    static final Logger log = LoggerFactory.getLogger(EapCloudStartUpTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("start EapCloudStartUpTask");
        new Thread(new CloudAccessStartUp(this)).start();
        log.debug("end EapCloudStartUpTask.");
        return 1;
    }
}
