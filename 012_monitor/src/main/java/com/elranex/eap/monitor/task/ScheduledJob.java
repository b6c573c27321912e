/*
 * A Runnable that also reports its cron expression and schedule id.
 */
package com.elranex.eap.monitor.task;

public interface ScheduledJob extends Runnable{
  public String getScheduleCron();
  
  public String getScheduleId();
}
