/*
 * Declares the schedule operations on Schedule, on top of the FilterServiceI contract. It covers
 * listing enabled or all schedules, lookup by id, add and refresh, delete, enable and disable,
 * bulk deletes, and reboot, auto-backup, grid and type-list queries. Request-driven methods take a
 * ControlType and a JSONObject of parameters and answer with OperationResponse. The id-based
 * delete, enable and disable return OperationResult instead.
 */
package com.elranex.eap.monitor.task.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import org.json.JSONObject;

public interface ScheduleServiceI extends FilterServiceI<Schedule>{
	
	public List<Schedule> getEnableSchedules();
	
	public Schedule getSchedule(String scheduleId);
	
	public OperationResponse addSchedule(Schedule schedule);
	
	public OperationResponse refreshSchedule(Schedule schedule);
	
	public OperationResult deleteSchedule(String scheduleId);
	
	public OperationResult enableSchedule(String scheduleId);
	
	public OperationResult disableSchedule(String scheduleId);
	
    public List<Schedule> getAllSchedules();
	
	public void deletAllSchedules();

	public void deleteBySite();
	
	public OperationResponse getRebootSchedule(ControlType control, JSONObject param);

	public OperationResponse addRebootSchedule(ControlType control, JSONObject param);

	public OperationResponse modifyRebootSchedule(ControlType control, JSONObject param);

	public OperationResponse getAutoBackupSetting(ControlType control, JSONObject param);

	public OperationResponse modifyAutoBackupSchedule(ControlType control, JSONObject param);

	public OperationResponse getGridSchedules(ControlType control, JSONObject param);

	public OperationResponse getScheduleTypeList(ControlType control, JSONObject param);
	
	/**
	 * Unlike the other modify methods, this one takes a LogSetting directly rather than a control
	 * type and JSON parameters.
	 */
	OperationResponse modifyLogEmailSchedule(LogSetting logSetting);

}
