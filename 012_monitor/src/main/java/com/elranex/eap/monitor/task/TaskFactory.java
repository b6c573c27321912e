/*
 * Builds the job for a schedule by matching its type string to a TaskType name. It returns null
 * for any other type, and a null type throws.
 */
package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.monitor.task.job.AutoBackupTask;
import com.elranex.eap.monitor.task.job.RebootTask;

/**
 * 任务的工厂类
 */
public class TaskFactory {
  public static ScheduledJob createTask(final Schedule schedule){
    String type = schedule.getScheduleType();
    
    if(type.equals(TaskType.Reboot.name())){
      return new RebootTask(schedule);
    }
    else if(type.equals(TaskType.AutoBackup.name())){
      return new AutoBackupTask(schedule);
    }
    return null;
  }
}
