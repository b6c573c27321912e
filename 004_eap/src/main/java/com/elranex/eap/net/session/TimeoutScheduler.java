/*
 * Starts the two connection timeout checkers, each on its own single-thread scheduler.
 */
package com.elranex.eap.net.session;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TimeoutScheduler {

    private static final int PERIOD_SECONDS = 3;


    /**
     * Both run immediately and then every three seconds, so a slow run of one does not delay the
     * other. Each call starts two more threads.
     */
    public void startTimeoutCheckers() {
        Executors.newSingleThreadScheduledExecutor()
                .scheduleAtFixedRate(new ConnectedTimeoutChecker(), 0, PERIOD_SECONDS, TimeUnit.SECONDS);
        Executors.newSingleThreadScheduledExecutor()
                .scheduleAtFixedRate(new AdoptTimeoutChecker(), 0, PERIOD_SECONDS, TimeUnit.SECONDS);

    }
}
