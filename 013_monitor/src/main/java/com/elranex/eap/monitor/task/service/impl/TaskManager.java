/*
 * Runs enabled schedules as cron-triggered tasks on Spring's TaskScheduler and keeps each
 * scheduled future in TaskRegistry under its task id. startTasks reads enabled schedules from the
 * schedule service, saves each one's recomputed next run time through the repository, then builds
 * a task with the factory and passes it to startTask.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.task.ScheduleTask;
import com.elranex.eap.monitor.task.ScheduleTaskFactory;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.monitor.task.service.TaskManagerI;
import com.elranex.eap.monitor.task.registry.TaskRegistry;
import com.elranex.eap.monitor.task.time.NextExecuteCalculator;
import com.elranex.eap.obfuscate.KeepClass;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.util.CollectionUtils;

@KeepClass
public class TaskManager implements TaskManagerI {
    @Autowired
    private TaskScheduler taskScheduler;

    /**
     * Not autowired like the other fields, so setScheduleService must be called before startTasks
     * runs.
     */
    private ScheduleServiceI scheduleService;

    @Autowired
    private ScheduleRepository scheduleRepo;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public void setScheduleService(ScheduleServiceI scheduleService) {
        this.scheduleService = scheduleService;
    }

    public void setScheduleRepo(ScheduleRepository scheduleRepo) {
        this.scheduleRepo = scheduleRepo;
    }

    @Override
    public void startTask(ScheduleTask scheduleTask) {
        // An id already in the registry is skipped, so repeated startTasks calls don't schedule
        // duplicates.
        if (TaskRegistry.isRegistered(scheduleTask.getTaskId())) {
            return;
        }
        // CronTrigger rejects an invalid cron expression by throwing, before anything is
        // registered.
        ScheduledFuture future = taskScheduler.schedule(scheduleTask, new CronTrigger(scheduleTask.getCron()));
        // The registry keeps the future so cancelTask can later find it by id alone.
        TaskRegistry.register(scheduleTask.getTaskId(), future);
    }

    @Override
    public void cancelTask(String taskId) {
        TaskRegistry.cancel(taskId);
    }

    @Override
    public void startTasks() {
        List<Schedule> enableSchedules = scheduleService.getEnableSchedules();
        if (!CollectionUtils.isEmpty(enableSchedules)) {
            for (Schedule schedule : enableSchedules) {
                schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(schedule
                        .getScheduleTime()));
                // The next run time is saved even when the factory then yields no task.
                scheduleRepo.save(schedule);

                ScheduleTask task = ScheduleTaskFactory.create(schedule);
                // A null from the factory means the schedule is not started.
                if (task != null) {
                    startTask(task);
                }
            }
        }
    }
}
