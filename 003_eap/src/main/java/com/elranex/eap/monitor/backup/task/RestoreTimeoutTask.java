/*
 * Fails restores that run too long: until RestoreProgress reports every restore finished, it scans
 * the shared timeout map every two seconds, reads each value as a start time in epoch
 * milliseconds, and calls failRestore with the key once that entry's age exceeds the threshold.
 */
package com.elranex.eap.monitor.backup.task;

import com.elranex.eap.util.restore.RestoreProgress;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Ap 恢复任务超时任务线程。
 */
public class RestoreTimeoutTask implements Runnable {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Maximum age in milliseconds; the no-arg constructor leaves it 0, so any entry stamped
     * earlier than the current millisecond is failed on the first scan.
     */
    private long timeoutThreshold;

    public RestoreTimeoutTask() {
    }

    public RestoreTimeoutTask(long timeoutThreshold) {
        this.timeoutThreshold = timeoutThreshold;
    }

    @Override
    public void run() {
        logger.debug("start timeout task for restore.");
        while (!RestoreProgress.allFinished()) {
            ConcurrentHashMap<String, Long> timeoutMap = RestoreProgress.getRestoreTimeoutMap();
            if (!CollectionUtils.isEmpty(timeoutMap)) {
                Iterator<Map.Entry<String, Long>> timeoutIter = timeoutMap.entrySet().iterator();
                while (timeoutIter.hasNext()) {
                    Map.Entry<String, Long> timeoutEntry = timeoutIter.next();
                    //check if timeout.
                    if (System.currentTimeMillis() - timeoutEntry.getValue() > timeoutThreshold) {
                        logger.debug("restore timeout for mac : " + timeoutEntry.getKey());
                        RestoreProgress.failRestore(timeoutEntry.getKey());
                    }
                }
            }
            try {
                // The pause also spaces out the allFinished checks; an interrupt is printed and
                // the loop keeps going.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
