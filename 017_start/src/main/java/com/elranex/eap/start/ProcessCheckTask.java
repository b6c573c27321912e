/*
 * Periodic check, scheduled by EapBootstrap, that the process in applicationPid is alive. Under
 * bootstrap.lock it sets the checking flag so an overlapping run returns at once, and with no pid
 * it does nothing. A dead process is rechecked once a second up to four times before
 * bootstrap.shutdown(). Otherwise it may request GC and restarts mongo if it stopped while the
 * controller runs.
 */
package com.elranex.eap.start;

import com.elranex.eap.controller.ControllerManager;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

class ProcessCheckTask implements Runnable {

    final EapBootstrap bootstrap;

    ProcessCheckTask(EapBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }

    public void run() {
        synchronized (this.bootstrap.lock) {
            if (this.bootstrap.checking) {
                return;
            }

            this.bootstrap.checking = true;
            try {
                EapBootstrap.LOG.debug("start to check application process: " + this.bootstrap.applicationPid);
                if (null == this.bootstrap.applicationPid) {
                    EapBootstrap.LOG.debug("application process id is null");
                    this.bootstrap.checking = false;
                    return;
                }
                boolean running = SystemUtil.checkProcess(this.bootstrap.applicationPid);
                int t = 0;
                if (!running) {
                    // Trace: the process is dead at first and alive on the second retry, so t = 2
                    // and running is true, which leads to the else branch.
                    while (t < 4 && !running) {
                        Thread.sleep(1000);
                        running = SystemUtil.checkProcess(this.bootstrap.applicationPid);
                        t++;
                    }
                }

                // t reaches 4 only when all four retries found the process dead.
                if (t == 4 && !running) {
                    EapBootstrap.LOG.debug("application isn't running , should exit");
                    this.bootstrap.shutdown();
                } else {
                    EapBootstrap.LOG.debug("checked result : application is still running");
                    if (this.bootstrap.gcEnabled)
                        System.gc();
                    if (!this.bootstrap.isMongoRunning() && ControllerManager.isRunning()) {
                        EapBootstrap.LOG.info("mongod was shutdown , restarting it");
                        this.bootstrap.restartMongo();
                    }
                }

            } catch (IOException | InterruptedException e) {
                // Errors are only logged; the flag is still cleared below so later runs are not
                // blocked.
                EapBootstrap.LOG.warn(e.getLocalizedMessage());
            }

            // The null-pid branch clears the flag itself before returning early.
            this.bootstrap.checking = false;
        }
    }

}
