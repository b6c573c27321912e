/*
 * Polls RestoreManager every two seconds until it reports the restore finished, and marks as timed
 * out each MAC whose recorded restore start is older than timeoutMillis.
 */
package com.elranex.eap.monitor.backup.task;

import com.elranex.eap.util.restore.RestoreManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 还原超时处理任务
 */
public class RestoreTimeoutTask implements Runnable {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Stays 0 with the no-argument constructor, so any MAC that has been restoring for more than a
     * millisecond times out.
     */
    private long timeoutMillis;

    public RestoreTimeoutTask() {
    }

    public RestoreTimeoutTask(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        log.debug("start timeout task for restore.");
        while (!RestoreManager.isFinished()) {
            ConcurrentHashMap<String, Long> restoreStartMacs = RestoreManager.getRestoringMacs();
            if (!CollectionUtils.isEmpty(restoreStartMacs)) {
                for (Map.Entry<String, Long> e : restoreStartMacs.entrySet()) {
                    // Values are start times in epoch milliseconds; with timeoutMillis 60000, a
                    // MAC started at 1000 times out on the first pass where the clock exceeds
                    // 61000.
                    if ((System.currentTimeMillis() - e.getValue()) > timeoutMillis) {
                        log.debug("restore timeout for mac : " + e.getKey());
                        RestoreManager.restoreTimeout(e.getKey());
                    }
                }
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                log.warn(e.toString(), e);
            }
        }

    }

}
