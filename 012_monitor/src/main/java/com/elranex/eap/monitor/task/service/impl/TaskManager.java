/*
 * Puts schedule jobs onto Spring's TaskScheduler with cron triggers. Each resulting future is kept
 * in the static TaskRegistry under its schedule id, which ties add and remove together. loadTasks
 * reads the enabled schedules, refreshes and saves each next run time, then builds and adds a job.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.task.ScheduledJob;
import com.elranex.eap.monitor.task.TaskFactory;
import com.elranex.eap.monitor.task.util.CronUtils;
import com.elranex.eap.monitor.task.registry.TaskRegistry;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.monitor.task.service.TaskScheduling;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("taskManager")
public class TaskManager implements TaskScheduling {
    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private ScheduleOperations scheduleService;

    @Autowired
    private ApService2 monitorService;

    @Autowired
    private VersionManager recordService;

    @Autowired
    private ScheduleRepository scheduleRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void addTask(ScheduledJob task) {
        // A registered id is skipped, so repeated adds or loads never start a second trigger for
        // one schedule.
        if (TaskRegistry.isRegistered(task.getScheduleId())) {
            return;
        }
        // CronTrigger parses the cron expression here; an invalid one throws before anything is
        // registered.
        ScheduledFuture ret = taskScheduler.schedule(task, new CronTrigger(task.getScheduleCron()));
        TaskRegistry.register(task.getScheduleId(), ret);

    }

    @Override
    public void removeTask(String scheduleId) {
        TaskRegistry.cancel(scheduleId);
    }

    @Override
    public void loadTasks() {
        List<Schedule> schedules = scheduleService.getEnableSchedules();
        if (!CollectionUtils.isEmpty(schedules)) {
            for (Schedule s : schedules) {
                // The next run time is saved before the job is built, so it is stored even when
                // TaskFactory returns null.
                s.setNextExecute(CronUtils.nextExecuteTime(s.getScheduleTime()));
                scheduleRepository.save(s);
                ScheduledJob job = TaskFactory.createTask(s);
                // A null job leaves the schedule saved but not scheduled.
                if (job != null)
                    addTask(job);
            }
        }
    }

}
