/*
 * Serves JSON endpoints under /schedule for creating, editing, enabling, disabling, deleting and
 * listing schedules through ScheduleServiceI. Requests that write a schedule pass bean validation
 * through BindingResult, then validateWeekly, and only then reach the service. Edit also
 * recomputes the cron expression from the schedule time before refreshing. Listing fills a Grid
 * from the service's count and page queries.
 */
package com.elranex.eap.web.schedule;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.scheduler.bean.TimingType;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.monitor.task.interval.JobInterval;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.util.ConstVar;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validator.Validator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/schedule")
public class ScheduleController {

    // ------------------ Spring Bean -------------------
    @Autowired
    private ScheduleServiceI scheduleService;

    // ------------------- Private -----------------------
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @RequestMapping(value = "/addRebootSchedule", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult addRebootSchedule(
            @Valid RebootSchedule rebootSchedule, BindingResult br) {
        // Any bean validation error ends the request early, with all messages formatted into one
        // failure result.
        if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false,
                    Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        OperationResult or = validateWeekly(rebootSchedule);
        if (!or.isSuccess())
            return or;
        // Unlike editRebootSchedule, no cron is set here; the schedule goes to the service as
        // bound.
        return scheduleService.addSchedule(rebootSchedule);
    }

    @RequestMapping(value = "/editRebootSchedule", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult editRebootSchedule(
            @Valid RebootSchedule rebootSchedule, BindingResult br) {
        if (br.getAllErrors() != null && !br.getAllErrors().isEmpty()) {
            return new OperationResult(false,
                    Validator.formatValidateErrorMessage(br.getAllErrors()));
        }
        OperationResult or = validateWeekly(rebootSchedule);
        if (!or.isSuccess())
            return or;
        // The cron is regenerated from the submitted ScheduleTime so that the stored expression
        // matches the edited timing before refreshSchedule runs.
        rebootSchedule.setScheduleCron(JobInterval.generateCron(rebootSchedule
                .getScheduleTime()));
        return scheduleService.refreshSchedule(rebootSchedule);
    }

    @RequestMapping(value = "/deleteSchedule", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult deleteSchedule(String scheduleId) {
        // Only null is rejected here; an empty id goes on to the service.
        if (scheduleId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }

        return scheduleService.deleteSchedule(scheduleId);
    }

    @RequestMapping(value = "/enableSchedule", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult enableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return scheduleService.enableSchedule(scheduleId);
    }

    @RequestMapping(value = "/disableSchedule", method = RequestMethod.POST)
    @ResponseBody
    public OperationResult disableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return ConstVar.PARAM_ERROR_OR;
        }
        return scheduleService.disableSchedule(scheduleId);
    }

    /**
     * get schedule list for datatable
     * 
     * @param queryData paging, sorting and search parameters
     * @return grid of schedules
     */
    @RequestMapping(value = "/getSchedules", method = RequestMethod.POST)
    @ResponseBody
    public Grid<Schedule> getSchedules(QueryData queryData) {
        // Without a client sort column the list falls back to scheduleId ascending, which gives
        // paging a stable order.
        if (StringUtil.isNull(queryData.getSortName())) {
            queryData.setSortName("scheduleId");
            queryData.setSortOrder("asc");
        }
        Grid<Schedule> grid = new Grid<Schedule>(queryData);
        // The search key is matched against the scheduleName column only.
        grid.initSearch(queryData.getSearchKey(), new String[]{"scheduleName"});

        // The total count and the page of rows come from two service calls on the same grid, so
        // both use the same search filter.
        long totalRow = scheduleService.count(grid);
        grid.setTotalRows(totalRow);
        List<Schedule> schedules = scheduleService.getList(grid);
        grid.setData(schedules);
        return grid;
    }

    @RequestMapping(value = "/getSchedule", method = RequestMethod.POST)
    @ResponseBody
    public Schedule getSchedule(@RequestParam
    String scheduleId) {
        // Returns null without querying when StringUtil.isNull reports the id missing.
        if (StringUtil.isNull(scheduleId)) {
            return null;
        }
        return scheduleService.getSchedule(scheduleId);
    }

    /**
     * get schedule task types
     * 
     * @return list of task enum names
     */
    @RequestMapping(value = "/getScheduleTypes", method = RequestMethod.POST)
    @ResponseBody
    public List<String> getScheduleTypes() {
        // Lists task types by enum constant name in declaration order.
        List<String> types = new ArrayList<String>();
        TaskType[] taskTypes = TaskType.values();
        if (taskTypes != null && taskTypes.length > 0) {
            for (TaskType taskType : taskTypes) {
                types.add(taskType.name());
            }
        }
        return types;
    }

    /**
     * Requires at least one weekday when the timing type is Weekly, while every other timing type
     * passes. Example: Weekly with only Saturday set succeeds, and Weekly with no days set fails
     * with the day-selection message. The schedule time and its timing type are dereferenced
     * without null checks.
     */
    private OperationResult validateWeekly(Schedule schedule) {
        boolean ok = false;
        ScheduleTime st = schedule.getScheduleTime();
        if (st.getTimingType().equals(TimingType.Weekly)) {
            if (st.isMon())
                ok = true;
            if (st.isTues())
                ok = true;
            if (st.isWen())
                ok = true;
            if (st.isThurs())
                ok = true;
            if (st.isFri())
                ok = true;
            if (st.isSat())
                ok = true;
            if (st.isSun())
                ok = true;
        } else {
            ok = true;
        }
        if (ok) {
            return ConstVar.SUCCESS_OR;
        } else {
            return new OperationResult(false,
                    "Please select at least one day of the week.");
        }

    }

}
