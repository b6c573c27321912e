package com.elranex.eap.monitor.task.service;

import com.elranex.eap.monitor.task.ScheduleTask;

/**
 * Tasks are started as ScheduleTask objects and cancelled by id string.
 */
public interface TaskManager {

	/** Start a new task */
    public void startTask(ScheduleTask task);

    /** Cancel an existing task */
    public void cancelTask(String id);

    public void startTasks();

    /** Start the enabled tasks stored in the database, as startTasks does */
    public void start();
}
