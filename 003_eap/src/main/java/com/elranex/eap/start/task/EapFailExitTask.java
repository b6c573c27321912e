/*
 * Startup step for the failure exit path; it does nothing and always reports success with 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.task.EapAbstractTask;
import com.elranex.eap.task.TaskContext;

public class EapFailExitTask extends EapAbstractTask{

    @Override
    public int execute(TaskContext taskContext) {
        return 1;
    }

}
