package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;

/**
 *- every *schedule task should
 *  - have an schedule defined by user
 *  - implement raw job to do the schedule job
 *
 */
public abstract class AbstractScheduleTask implements ScheduleTask {

    private Schedule schedule;

    /**
     * init() runs inside this constructor, so a subclass's own field initializers have not run yet
     * when it is called.
     */
    public AbstractScheduleTask(Schedule task) {
        this.schedule = task;
        init();
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void run() {
    }

    //获取job执行的expression
    @Override
    public String getScheduleCron() {
        return schedule.getScheduleCron();
    }

    @Override
    public String getTaskId() {
        return schedule.getScheduleId();
    }

    public abstract void init();
}
