/*
 * Declares the schedule service: lookups and changes keyed by a schedule id or a Schedule object,
 * plus control-style operations. Those take a ControlType and JSON parameters and answer with an
 * OperationResponse, covering reboot schedules, auto-backup settings, grid listing and schedule
 * types. The generic filter service for Schedule is inherited. TaskManager depends on it to supply
 * the schedules it loads onto the scheduler.
 */
package com.elranex.eap.monitor.task.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.service.FilterServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;

import java.util.List;

import net.sf.json.JSONObject;

public interface ScheduleOperations extends FilterServiceI<Schedule> {

    /**
     * TaskManager.loadTasks recomputes, saves and schedules each schedule returned here.
     */
    List<Schedule> getEnableSchedules();

    Schedule getSchedule(String scheduleId);

    OperationResponse addSchedule(Schedule schedule);

    OperationResponse refreshSchedule(Schedule schedule);

    /**
     * Delete, enable and disable answer with an OperationResult, not the OperationResponse used by
     * add and refresh.
     */
    OperationResult deleteSchedule(String scheduleId);

    OperationResult enableSchedule(String scheduleId);

    OperationResult disableSchedule(String scheduleId);

    List<Schedule> getAllSchedules();

    void deletAllSchedules();

    void deleteBySite();

    OperationResponse getRebootSchedule(ControlType controlType, JSONObject params);

    OperationResponse addRebootSchedule(ControlType controlType, JSONObject params);

    OperationResponse modifyRebootSchedule(ControlType controlType, JSONObject params);

    OperationResponse getAutoBackupSetting(ControlType controlType, JSONObject params);

    OperationResponse modifyAutoBackupSchedule(ControlType controlType, JSONObject params);

    OperationResponse getGridSchedules(ControlType controlType, JSONObject params);

    OperationResponse getScheduleTypeList(ControlType controlType, JSONObject params);
}
