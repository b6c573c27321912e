/*
 * Event handling plus state queries, shared by devices and their state machine.
 */
package com.elranex.eap.device;

public interface DeviceOperations {
    
    public void handle(Event event);

    boolean isInit();

    boolean isPending();

    boolean isConnecting();

    boolean isConnected();

    boolean isDisConnected();
}
