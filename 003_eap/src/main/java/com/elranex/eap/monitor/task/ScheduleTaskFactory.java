package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.monitor.task.jobs.RebootJob;

/*
    create predefined tasks
 */
public class ScheduleTaskFactory {
    /**
     * Only Reboot schedules yield a task; every other type returns null, so callers must check.
     */
    public static ScheduleTask createScheduleTask(Schedule schedule) {
        String scheduleType = schedule.getScheduleType();
        if (scheduleType.equals(TaskType.Reboot.name())) {
            return new RebootJob(schedule);
        }
        return null;
    }

}
