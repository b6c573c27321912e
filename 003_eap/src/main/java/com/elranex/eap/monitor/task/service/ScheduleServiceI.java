/*
 * Declares schedule management: reading one, the enabled or all schedules, adding and refreshing
 * them, deleting one, all or those of the current site, and switching one on or off, with
 * OperationResult reporting success or failure. Filtered listing comes from FilterServiceI.
 */
package com.elranex.eap.monitor.task.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface ScheduleServiceI extends FilterServiceI<Schedule>{

	// Handle schedule tasks
	public List<Schedule> getEnableSchedules();
	
	public Schedule getSchedule(String scheduleId);
	
	public OperationResult addSchedule(Schedule schedule);
	
	public OperationResult refreshSchedule(Schedule schedule);
	
	public OperationResult deleteSchedule(String scheduleId);

	public OperationResult enableSchedule(String scheduleId);
	
	public OperationResult disableSchedule(String scheduleId);
	
	public List<Schedule> getAllSchedules();
	
	public void deletAllSchedules();

	//Delete schedules by site
	public void deleteBySite();
}
