/*
 * Runs forever on the thread started by EapBootstrap.startHeartbeat, sending a heartbeat through
 * LaunchInfoReporter and then sleeping eap.heartbeat.interval milliseconds. Every tenth successful
 * heartbeat it restarts mongo if mongo has stopped while the controller is running. Every
 * eap.system.gc.interval successful heartbeats it may request GC. After eap.heartbeat.times
 * consecutive RemoteExceptions it checks the application process and calls bootstrap.shutdown() if
 * that process is gone.
 */
package com.elranex.eap.start;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.controller.ControllerManager;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;
import java.rmi.RemoteException;

class HeartbeatTask implements Runnable {
    /**
     * remoteFailures counts consecutive failures and is reset by any success; heartbeatCount and
     * gcCount advance only on success.
     */
    private int remoteFailures, heartbeatCount, gcCount;

    final EapBootstrap bootstrap;

    HeartbeatTask(EapBootstrap bootstrap) {
        this.bootstrap = bootstrap;
        remoteFailures = 0;
        heartbeatCount = 0;
        gcCount = 0;
    }

    public void run() {
        Configuration config = ConfigurationLoader.load("eap.properties");
        // These are read once when the thread starts; a missing or non-numeric value throws
        // NumberFormatException and ends the thread.
        final int interval = Integer.valueOf(config.getProperty("eap.heartbeat.interval"));
        final int times = Integer.valueOf(config.getProperty("eap.heartbeat.times"));
        final int gcInterval = Integer.valueOf(config.getProperty("eap.system.gc.interval"));

        while (true) {

            try {
                EapBootstrap.LOG.debug("send heartbeat...");
                LaunchInfoReporter.sendHeartbeat();
                remoteFailures = 0;

                heartbeatCount++;
                // With an interval of 1000 ms, this mongo check runs about every 10 seconds.
                if (heartbeatCount >= 10) {
                    if (!bootstrap.isMongoRunning() && ControllerManager.isRunning()) {
                        EapBootstrap.LOG.debug("mongod was shutdown , restarting it");
                        bootstrap.restartMongo();
                    }
                    heartbeatCount = 0;
                }

                gcCount++;
                if (gcCount >= gcInterval) {
                    if (bootstrap.gcEnabled)
                        System.gc();
                    gcCount = 0;
                }

                try {
                    Thread.currentThread();
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
            } catch (RemoteException e) {
                EapBootstrap.LOG.debug("failed to send heartbeat: ", e);
                // With times = 3, the third consecutive failure triggers the check; if the process
                // is alive the counter resets, and three more failures are needed.
                if (++remoteFailures >= times) {
                    try {
                        boolean running = SystemUtil.checkProcess(bootstrap.applicationPid);
                        EapBootstrap.LOG
                                .debug("application check result : " + running + " pid is " + bootstrap.applicationPid);
                        if (!running) {
                            EapBootstrap.LOG.debug("Omada Controller is not running, exit...");
                            bootstrap.shutdown();
                        } else {
                            remoteFailures = 0;
                        }
                    } catch (IOException e1) {
                        EapBootstrap.LOG.debug("Omada Controller is not running, exit...");
                        bootstrap.shutdown();
                    }
                }

                // The loop also sleeps after a failure, so retries keep the same pace.
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e2) {
                }
            }
        }
    }
}
