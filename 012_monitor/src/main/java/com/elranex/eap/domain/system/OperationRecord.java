package com.elranex.eap.domain.system;

/**
 * Times recorded about the controller's operation.
 */
public class OperationRecord {

    /**
     * When the controller finished starting, in milliseconds since the epoch; 0 until then.
     */
    public static volatile long controllerStartTime;

    /**
     * Holds only static state, so it is never instantiated.
     */
    private OperationRecord() {
    }
}
