package com.elranex.eap.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The launcher's remote object: the controller reports its start-up progress and heartbeats to
 * it over RMI.
 */
public interface LaunchInfoBean extends Remote {

    enum InfoType {
        MSG, ERROR, STARTED, STOP, HEARTBEAT
    }

    /**
     * Every call can throw RemoteException when the launcher is unreachable, so callers must
     * handle it.
     */
    void sendMessage(InfoType type, String message) throws RemoteException;
}
