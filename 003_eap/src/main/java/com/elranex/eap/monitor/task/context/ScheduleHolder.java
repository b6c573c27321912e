/*
 * Keeps one process-wide map from task id to the ScheduledFuture of its scheduled run, so stopTask
 * can cancel that run (interrupting it if running) and drop the entry. Starting an id again
 * replaces the stored future without cancelling the old one.
 */
package com.elranex.eap.monitor.task.context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Launch and terminate a job
 *
 */
public class ScheduleHolder {

    private static ConcurrentHashMap<String, ScheduledFuture> scheduleMap = new ConcurrentHashMap<>();

    public static void startTask(String taskId, ScheduledFuture scheduledFuture) {
        scheduleMap.put(taskId, scheduledFuture);
    }

    public static void stopTask(String taskId) {
        ScheduledFuture scheduledFuture = scheduleMap.get(taskId);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        scheduleMap.remove(taskId);
    }

    public static boolean existTask(String taskId) {
        return scheduleMap.get(taskId) != null;
    }
}
