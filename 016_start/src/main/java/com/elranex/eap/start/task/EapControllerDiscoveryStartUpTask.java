/*
 * Launches a DiscoveryReceiver on a fresh thread and reports success right away. The result is 1
 * even if the receiver later fails, because the task does not wait for it.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.start.search.DiscoveryReceiver;
import com.elranex.eap.task.TaskContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapControllerDiscoveryStartUpTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapControllerDiscoveryStartUpTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("start EapControllerDiscoveryStartUpTask.");
        new Thread(() -> new DiscoveryReceiver().start()).start();
        log.debug("end start EapControllerDiscoveryStartUpTask.");
        return 1;
    }

}
