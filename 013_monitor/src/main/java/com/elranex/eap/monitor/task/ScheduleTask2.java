package com.elranex.eap.monitor.task;

import com.elranex.eap.domain.scheduler.Schedule;

/**
 * Base of the scheduled jobs built from a stored schedule: the schedule gives the cron expression
 * and the task id (its schedule id). prepare() runs inside this constructor, before the
 * subclass's own field initializers.
 */
public abstract class ScheduleTask2 implements ScheduleTask {

	private final Schedule schedule;

	public ScheduleTask2(Schedule schedule) {
		this.schedule = schedule;
		prepare();
	}

	/**
	 * Looks up what the job needs before it is scheduled.
	 */
	public abstract void prepare();

	public Schedule getSchedule() {
		return schedule;
	}

	public String getScheduleId() {
		return schedule.getScheduleId();
	}

	@Override
	public String getScheduleCron() {
		return schedule.getScheduleCron();
	}

	@Override
	public String getTaskId() {
		// The task id is the schedule id, so there is one task per schedule.
		return schedule.getScheduleId();
	}
}
