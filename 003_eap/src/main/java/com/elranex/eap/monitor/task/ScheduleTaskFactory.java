package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.monitor.task.jobs.AutoBackupTask;
import com.elranex.eap.monitor.task.jobs.RebootJob;

/*
    create predefined tasks
 */
public class ScheduleTaskFactory {
    /**
     * Reboot and AutoBackup schedules yield a task; every other type returns null, so callers
     * must check.
     */
    public static ScheduleTask createScheduleTask(Schedule schedule) {
        String scheduleType = schedule.getScheduleType();
        if (scheduleType.equals(TaskType.Reboot.name())) {
            return new RebootJob(schedule);
        }
        if (scheduleType.equals(TaskType.AutoBackup.name())) {
            return new AutoBackupTask(schedule);
        }
        return null;
    }

}
