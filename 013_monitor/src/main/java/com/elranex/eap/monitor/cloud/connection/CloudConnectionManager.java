package com.elranex.eap.monitor.cloud.connection;

import com.tplink.eap.cloudsdk.client.ConnectionStatus;
import com.tplink.eap.cloudsdk.client.ReconnectionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the controller's connection to the cloud: started when cloud access is enabled, stopped
 * when it is disabled, re-established on refresh and after bind or unbind events. This build
 * carries no cloud client (the cloud SDK is only a stand-in), so a connection attempt cannot
 * succeed and the status stays DISCONNECTED.
 */
public final class CloudConnectionManager {

    private static final Logger logger = LoggerFactory.getLogger(CloudConnectionManager.class);

    /**
     * Volatile is what lets the double-checked creation below publish a fully built instance.
     */
    private static volatile CloudConnectionManager instance;

    private volatile boolean started;

    private volatile ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;

    private CloudConnectionManager() {
    }

    /**
     * Creates the manager if it does not exist yet.
     */
    public static void prepareConnection() {
        // The outer check avoids locking once the instance exists. The inner one catches a thread
        // that created it while this one waited for the lock.
        if (instance == null) {
            synchronized (CloudConnectionManager.class) {
                if (instance == null) {
                    instance = new CloudConnectionManager();
                }
            }
        }
    }

    public static boolean isInitialized() {
        // True from the first prepareConnection or getInstance on, whether started or not.
        return instance != null;
    }

    public static CloudConnectionManager getInstance() {
        // Never returns null: the manager is created on demand.
        prepareConnection();
        return instance;
    }

    /**
     * Re-establishes the connection of the manager, creating it first if needed.
     */
    public static void refreshConnection() {
        getInstance().refresh();
    }

    public synchronized void start() {
        // started is set before connecting, so later refreshes keep trying even when this attempt
        // does not connect.
        started = true;
        connect();
    }

    public synchronized void stop() {
        started = false;
        // Status is reset here, whatever it was.
        connectionStatus = ConnectionStatus.DISCONNECTED;
        logger.info("Cloud connection stopped");
    }

    /**
     * Reconnects when the connection is started; does nothing otherwise.
     */
    public synchronized void refresh() {
        // Before start or after stop, a refresh does nothing.
        if (started) {
            connect();
        }
    }

    /**
     * A bind or unbind changes what the cloud expects of this device, so the connection is
     * re-established.
     */
    public void notifyEvent(ReconnectionEvent event) {
        logger.info("Cloud reconnection event {}", event);
        // Not synchronized itself; refresh takes the monitor.
        refresh();
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    private void connect() {
        // Every attempt ends DISCONNECTED, so callers waiting for CONNECTED keep refreshing.
        connectionStatus = ConnectionStatus.DISCONNECTED;
        logger.warn("Cloud connection not established: no cloud client in this build, not connected");
    }
}
