/*
 * Contract for scheduling jobs, cancelling them by schedule id, and loading them in bulk.
 */
package com.elranex.eap.monitor.task.service;

import com.elranex.eap.monitor.task.ScheduledJob;

public interface TaskScheduling {

    void addTask(ScheduledJob task);

    void removeTask(String scheduleId);

    void loadTasks();
}
