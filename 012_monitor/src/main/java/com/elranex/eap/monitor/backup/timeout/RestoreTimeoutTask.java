/*
 * Polls every two seconds until RestoreUtil reports the timeout monitor stopped, handing each
 * restoring MAC whose recorded start time is older than timeout to
 * RestoreUtil.handleRestoreTimeout.
 */
package com.elranex.eap.monitor.backup.timeout;

import com.elranex.eap.util.restore.RestoreUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 判定备份恢复超时任务
 *
 */
public class RestoreTimeoutTask implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Milliseconds; the no-arg constructor leaves it 0, so any entry older than the current
     * millisecond counts as timed out.
     */
    private long timeout;

    public RestoreTimeoutTask() {

    }

    public RestoreTimeoutTask(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void run() {
        logger.debug("start timeout task for restore.");

        while (!RestoreUtil.isTimeoutMonitorStopped()) {
            ConcurrentHashMap<String, Long> map = RestoreUtil.getRestoringMacs();
            if (!CollectionUtils.isEmpty(map)) {
                // traverse the monitor map.
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    // Example: with timeout 300000, an entry started 301000 ms ago is past it.
                    // Iterating a ConcurrentHashMap tolerates entries changing during the scan.
                    if (System.currentTimeMillis() - entry.getValue() > timeout) {
                        logger.debug("restore timeout for mac : " + entry.getKey());
                        RestoreUtil.handleRestoreTimeout(entry.getKey());
                    }
                }
            }
            // 线程睡眠2s
            try {
                Thread.sleep(1000 * 2);
            } catch (InterruptedException e) {
                logger.warn(e.toString(), e);
            }
        }
    }

}
