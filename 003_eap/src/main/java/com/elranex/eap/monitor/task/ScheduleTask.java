package com.elranex.eap.monitor.task;

/**
 * - every *schedule task should
 *  - have an schedule defined by user
 *  - implement raw task to do the schedule task
 *
 */
public interface ScheduleTask extends Runnable{

    String getScheduleCron();

    /**
     * The id keys the running future and the schedule lock.
     */
    String getTaskId();
}
