/*
 * Starts the two connection-timeout sweeps, each on its own single-thread scheduler, running
 * immediately and then every 3 seconds.
 */
package com.elranex.eap.net.context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetTimer {

    private static final int NET_TIMER_SCHEDULE_PERIOD = 3;

    public void start() {
        ScheduledExecutorService deviceManagementService = Executors.newSingleThreadScheduledExecutor();
        // With a fixed rate, a run that takes longer than the period delays the next run rather
        // than overlapping it, and a separate executor keeps each sweep independent of the other.
        deviceManagementService.scheduleAtFixedRate(new ApManageTimeoutTask(), 0, NET_TIMER_SCHEDULE_PERIOD, TimeUnit.SECONDS);
        ScheduledExecutorService deviceAdoptionService = Executors.newSingleThreadScheduledExecutor();
        deviceAdoptionService.scheduleAtFixedRate(new ApAdoptTimeoutTask(), 0, NET_TIMER_SCHEDULE_PERIOD, TimeUnit.SECONDS);
    }
}
