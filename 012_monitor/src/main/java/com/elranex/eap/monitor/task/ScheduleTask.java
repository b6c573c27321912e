/*
 * Base class for jobs built from a Schedule. It takes its cron expression and id from the schedule
 * and leaves setup to subclasses.
 */
package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;

/**
 * 计划任务抽象类
 */
public abstract class ScheduleTask implements ScheduledJob{
    private Schedule schedule;
    /**
     * init() is called from the constructor after the schedule is stored. A subclass's init can
     * read getSchedule(), but the subclass's own field initializers have not run yet.
     */
    public ScheduleTask(Schedule schedule){
        this.schedule = schedule;
        this.init();
    }
    
    public Schedule getSchedule(){
        return this.schedule;
    }
    
    /**
     * 相关变量的初始化
     */
    abstract public void init();

    @Override
    public void run() {
        
    }
    
    @Override
    public String getScheduleCron(){
        return schedule.getScheduleCron();
    }
    
    @Override
    public String getScheduleId(){
        return schedule.getScheduleId();
    }

}
