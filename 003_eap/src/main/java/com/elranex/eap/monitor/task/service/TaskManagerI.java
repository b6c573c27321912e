/*
 * Starts a scheduled task, cancels one by id, and starts tasks in bulk.
 */
package com.elranex.eap.monitor.task.service;

import com.elranex.eap.monitor.task.ScheduleTask;

public interface TaskManagerI {

	public void startTask(ScheduleTask scheduleTask);
	
	public void cancelTask(String taskId);
	
	public void startTasks();
	
}
