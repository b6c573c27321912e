/*
 * Periodically purges old logs by computing a cutoff date and handing it to the log service.
 */
package com.elranex.eap.monitor.monitor.eventer.task;

import com.elranex.eap.monitor.monitor.service.LogServiceI;
import com.elranex.eap.util.date.DayTime;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LogTask {
    @Autowired
    private LogServiceI logService;

    // runs once a day and clears logs older than 100 days
    @Scheduled(fixedDelay = 86400000L)
    public void cleanLogs() {
        // With fixedDelay, the 86400000 ms (24 × 60 × 60 × 1000) wait counts from the end of the
        // previous run, so start times drift by each run's duration.
        Date date = DayTime.getDateFromPreDays(100);
        logService.clearLogs(date);
    }
}
