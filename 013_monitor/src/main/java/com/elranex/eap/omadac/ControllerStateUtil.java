package com.elranex.eap.omadac;

import com.elranex.eap.controller.Controller;
import com.elranex.eap.controller.ControllerManager;
import com.elranex.eap.util.state.HostUtil;

/**
 * The controller's run state as the scheduled tasks check it before doing their work: started,
 * stopping, or restoring its database.
 */
public class ControllerStateUtil {

    private ControllerStateUtil() {
    }

    /**
     * True once the start-up tasks have finished.
     */
    public static boolean isStarted() {
        return Controller.isStarted();
    }

    /**
     * True once the controller has been told to stop (the running flag is cleared first thing).
     */
    public static boolean isStopping() {
        return !ControllerManager.isRunning();
    }

    /**
     * True while a backup is being restored into the database.
     */
    public static boolean isRestoringDb() {
        return HostUtil.isRestoring();
    }
}
