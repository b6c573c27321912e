package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.monitor.task.ScheduleTask;
import com.elranex.eap.monitor.task.ScheduleTaskFactory;
import com.elranex.eap.monitor.task.context.ScheduleHolder;
import com.elranex.eap.monitor.task.interval.JobInterval;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.monitor.task.service.TaskManagerI;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * This class injects ScheduleServiceI while ScheduleService injects this class. Field injection
 * lets Spring resolve that cycle between singletons.
 */
@Component(value = "taskManager")
public class TaskManager implements TaskManagerI, com.elranex.eap.monitor.task.service.TaskManager {

	@Autowired
	private TaskScheduler taskScheduler;

	@Autowired
	private ScheduleServiceI scheduleService;

	@Autowired
	private ApServiceI apService;

	@Autowired
	private VersionServiceI versionService;
	
	@Autowired
	private ScheduleRepository scheduleRepo;

	private Logger logger = LoggerFactory.getLogger(getClass());
		
	@Override
	public void startTask(ScheduleTask scheduleTask) {
		
		// This guard makes starting idempotent per task id, so changing a task's cron needs a
		// cancel first. CronTrigger parses the expression below: a malformed cron throws
		// IllegalArgumentException, and then nothing is put in the holder.
		if (ScheduleHolder.existTask(scheduleTask.getTaskId()))
			return;
		// Create a new schedule task and start it
		ScheduledFuture scheduledFuture = taskScheduler.schedule(scheduleTask, new CronTrigger(scheduleTask.getScheduleCron()));
		// add the schedule task into holder
		ScheduleHolder.startTask(scheduleTask.getTaskId(), scheduledFuture);

	}


	/**
	 *Cancel the schedule task and remove it from tasks map
	 * @param taskId the task id
	 */
	@Override
	public void cancelTask(String taskId) {
		
		// This uses the same holder startTask checks, so a cancelled id can be started again.
		ScheduleHolder.stopTask(taskId);	
	}

	/**
	 *Initialize all enabled tasks in database
	 */
	@Override
	public void startTasks() {
		
		// Tasks are rebuilt from the database here. Each enabled schedule gets a fresh next
		// execution saved before its task starts, and ids already held are skipped by startTask.
		List<Schedule> enableSchedules = scheduleService.getEnableSchedules();
		if (!CollectionUtils.isEmpty(enableSchedules)) {
			for (Schedule schedule : enableSchedules) {
				// Update the next execution time
				schedule.setNextExecute(JobInterval.getNextExecute(schedule.getScheduleTime()));
				scheduleRepo.save(schedule);
				// start the tasks
				ScheduleTask scheduleTask = ScheduleTaskFactory.createScheduleTask(schedule);
				// A null from the factory means that schedule gets no task.
				if (scheduleTask != null) {
					startTask(scheduleTask);
				}
			}
		}
		
	}

	/**
	 * Start entry of the startup task: starts all enabled tasks in database.
	 */
	@Override
	public void start() {
		startTasks();
	}

}
