package com.elranex.eap.monitor.cloud.task;

import com.elranex.eap.monitor.cloud.connection.CloudConnectionManager;
import com.tplink.eap.cloudsdk.client.ConnectionStatus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The periodic work of cloud access, started when cloud access is enabled and stopped when it is
 * disabled: while started, a lost cloud connection is re-established every minute (the connection
 * manager reconnects only while it is started itself).
 */
public final class CloudTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(CloudTaskManager.class);

    /**
     * Seconds between two checks of the cloud connection.
     */
    private static final long RECONNECT_INTERVAL_SECONDS = 60L;

    private static final CloudTaskManager INSTANCE = new CloudTaskManager();

    /**
     * Created on the first start and kept after stop, so a restart reuses the same thread.
     */
    private ScheduledExecutorService executor;

    private ScheduledFuture<?> reconnectTask;

    private CloudTaskManager() {
    }

    public static CloudTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the tasks; a second start while they run does nothing.
     */
    public synchronized void start() {
        // A non-null task means the checks are scheduled.
        if (reconnectTask != null) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "cloud-task");
                // Daemon, so this thread never keeps the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            });
        }
        // Fixed delay: each check starts 60 s after the previous one ends, so a slow refresh never
        // overlaps the next. The first check comes 60 s after start, not at once.
        reconnectTask = executor.scheduleWithFixedDelay(this::keepConnection,
                RECONNECT_INTERVAL_SECONDS, RECONNECT_INTERVAL_SECONDS, TimeUnit.SECONDS);
        logger.info("Cloud tasks are started.");
    }

    /**
     * Stops the tasks; a run in progress is let finish.
     */
    public synchronized void stop() {
        if (reconnectTask == null) {
            return;
        }
        // false lets a running check finish. The executor itself stays up for a later start.
        reconnectTask.cancel(false);
        // Cleared so that a later start schedules again.
        reconnectTask = null;
        logger.info("Cloud tasks are stopped.");
    }

    private void keepConnection() {
        try {
            CloudConnectionManager manager = CloudConnectionManager.getInstance();
            // The manager reconnects only while it is started itself, so a refresh here may do
            // nothing.
            if (manager.getConnectionStatus() != ConnectionStatus.CONNECTED) {
                logger.debug("Cloud connection is {}, refreshing it.", manager.getConnectionStatus());
                manager.refresh();
            }
        } catch (RuntimeException e) {
            // keeps the schedule alive: a thrown exception would cancel the later runs
            logger.warn("Cloud connection check failed: {}", e.toString());
        }
    }
}
