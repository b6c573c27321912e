/*
 * Carries schedule operations from callers to the injected ScheduleServiceI and handles the
 * request forms that arrive as a JSONObject with a "params" object. Each request is parsed by
 * requestBean and then checked by the bean Validator plus checkReboot or validateTiming. Changes
 * are stored through addSchedule or refreshSchedule, and toResponse turns the service's
 * OperationResult into an OperationResponse. The reboot schedule is looked up per thread site
 * under a site lock, while the auto backup schedule is looked up by type alone. When the host is
 * not a software controller, saving paths come from CloudKeyService.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.scheduler.bean.TimingType;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * ScheduleOperations, as the auto backup service and the request dispatcher use it, handed on to
 * the built schedule service ("scheduleService", a ScheduleServiceI), which stores the schedules
 * and starts or cancels their tasks. addSchedule and refreshSchedule give its OperationResult as
 * an OperationResponse. The request overloads read and change the site's reboot schedule and the
 * controller's auto backup schedule.
 */
@Service("scheduleOperationsAdapter")
public class ScheduleOperationsAdapter implements ScheduleOperations {

    /** Backup files an auto backup schedule may keep. */
    private static final int MIN_BACKUP_FILES = 1;

    /**
     * The upper file bound, like the lower one, is enforced only when the schedule being saved is
     * enabled.
     */
    private static final int MAX_BACKUP_FILES = 50;

    /**
     * Used only for the unsaved placeholder that getAutoBackupSetting returns. A request that
     * leaves the count out gets no default from it.
     */
    private static final int DEFAULT_BACKUP_FILES = 7;

    private static final Logger logger = LoggerFactory.getLogger(ScheduleOperationsAdapter.class);

    /**
     * Every delegating method and every store in this class goes through this service.
     */
    @Autowired
    private ScheduleServiceI scheduleService;

    /**
     * Read directly to find the single reboot or auto backup schedule by its type name, without
     * going through the service.
     */
    @Autowired
    private ScheduleRepository scheduleRepository;

    @Autowired
    private Validator validator;

    /**
     * Lists the saving paths available now and creates the backup directory under a chosen path.
     */
    @Autowired
    private CloudKeyService cloudKeyService;

    @Override
    public List<Schedule> getList(QueryPage queryPage) {
        return scheduleService.getList(queryPage);
    }

    @Override
    public List<Schedule> getList(QueryPage queryPage, QuerySort sort) {
        return scheduleService.getList(queryPage, sort);
    }

    @Override
    public List<Schedule> getList(QueryPage queryPage, List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return scheduleService.getList(queryPage, andFilters, orFilters);
    }

    @Override
    public List<Schedule> getList(QueryPage queryPage, QuerySort sort, List<QueryFilter> andFilters,
                                  List<QueryFilter> orFilters) {
        return scheduleService.getList(queryPage, sort, andFilters, orFilters);
    }

    @Override
    public List<Schedule> getList(Grid<?> grid) {
        return scheduleService.getList(grid);
    }

    @Override
    public long count(List<QueryFilter> andFilters, List<QueryFilter> orFilters) {
        return scheduleService.count(andFilters, orFilters);
    }

    @Override
    public long count(Grid<?> grid) {
        return scheduleService.count(grid);
    }

    @Override
    public List<Schedule> getEnableSchedules() {
        return scheduleService.getEnableSchedules();
    }

    @Override
    public Schedule getSchedule(String scheduleId) {
        return scheduleService.getSchedule(scheduleId);
    }

    /**
     * Stores the schedule in the current site; the result carries the stored schedule.
     */
    @Override
    public OperationResponse addSchedule(Schedule schedule) {
        return toResponse(scheduleService.addSchedule(schedule));
    }

    @Override
    public OperationResponse refreshSchedule(Schedule schedule) {
        // Converted like addSchedule, so a failure message that matches a ResErrorCode message
        // comes back as that code.
        return toResponse(scheduleService.refreshSchedule(schedule));
    }

    @Override
    public OperationResult deleteSchedule(String scheduleId) {
        // Returned as the raw OperationResult, unlike add and refresh.
        return scheduleService.deleteSchedule(scheduleId);
    }

    @Override
    public OperationResult enableSchedule(String scheduleId) {
        return scheduleService.enableSchedule(scheduleId);
    }

    @Override
    public OperationResult disableSchedule(String scheduleId) {
        return scheduleService.disableSchedule(scheduleId);
    }

    @Override
    public List<Schedule> getAllSchedules() {
        return scheduleService.getAllSchedules();
    }

    @Override
    public void deletAllSchedules() {
        scheduleService.deletAllSchedules();
    }

    @Override
    public void deleteBySite() {
        scheduleService.deleteBySite();
    }

    /**
     * The current site's reboot schedule; a disabled daily one at 00:00:00 is stored first when
     * the site has none.
     */
    @Override
    public OperationResponse getRebootSchedule(ControlType controlType, JSONObject params) {
        String site = SiteHolder.getThreadSite();
        // The lookup and the possible store of a default run inside one block synchronized on the
        // site's lock. Other code holding that lock cannot interleave between them.
        synchronized (LockRegistry.getSiteLock(site)) {
            Schedule schedule = scheduleRepository.findByScheduleTypeAndSite(TaskType.Reboot.name(), site);
            if (schedule == null) {
                schedule = new RebootSchedule();
                schedule.setEnable(false);
                schedule.setScheduleType(TaskType.Reboot.name());
                ScheduleTime time = new ScheduleTime();
                time.setTimingType(TimingType.Daily);
                time.setStartTime(new HMS(0, 0, 0));
                schedule.setScheduleTime(time);
                // The default is stored, not just returned, so later calls find it.
                OperationResult added = scheduleService.addSchedule(schedule);
                if (!added.isSuccess()) {
                    return toResponse(added);
                }
                // The service's stored value replaces the local object, so the response carries
                // whatever the service filled in.
                schedule = (Schedule) added.getValue();
            }
            return new OperationResponse(ResErrorCode.SUCCESS, schedule);
        }
    }

    /**
     * Adds a reboot schedule (superseded by modifyRebootSchedule on the one schedule per site).
     */
    @Override
    @Deprecated
    public OperationResponse addRebootSchedule(ControlType controlType, JSONObject params) {
        // Nothing here checks whether the site already has a reboot schedule.
        RebootSchedule schedule = requestBean(params, RebootSchedule.class);
        if (schedule == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        OperationResponse check = checkReboot(schedule);
        return check.success() ? addSchedule(schedule) : check;
    }

    @Override
    public OperationResponse modifyRebootSchedule(ControlType controlType, JSONObject params) {
        RebootSchedule schedule = requestBean(params, RebootSchedule.class);
        if (schedule == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        OperationResponse check = checkReboot(schedule);
        // The schedule is refreshed as the request describes it, including its id. The stored one
        // is not looked up first.
        return check.success() ? refreshSchedule(schedule) : check;
    }

    /**
     * The controller's auto backup schedule, or a disabled default (7 files, 00:00:00) when none
     * is stored. On a cloud key the saving paths available now are added, and a stored schedule
     * with none left is disabled.
     */
    @Override
    public OperationResponse getAutoBackupSetting(ControlType controlType, JSONObject params) {
        // Looked up by type only, with no site, so one auto backup schedule serves the whole
        // controller.
        Schedule schedule = scheduleRepository.findByScheduleType(TaskType.AutoBackup.name());
        // The placeholder is never stored, unlike the reboot default.
        if (schedule == null) {
            schedule = new AutoBackupSchedule();
            schedule.setSite("Default");
            schedule.setEnable(false);
            schedule.setScheduleType(TaskType.AutoBackup.name());
            schedule.setMaxNoOfFiles(DEFAULT_BACKUP_FILES);
            ScheduleTime time = new ScheduleTime();
            time.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(time);
        }
        // Path handling applies only when the host is not a software controller.
        if (!CommonUtils.isSoftwareController()) {
            List<String> paths = cloudKeyService.getAvailablePaths();
            // The refresh happens only for an enabled schedule, so the disabled placeholder is
            // never stored here. The refresh result is ignored.
            if (CollectionUtils.isEmpty(paths) && schedule.isEnable()) {
                schedule.setEnable(false);
                scheduleService.refreshSchedule(schedule);
            }
            // The list is attached even when it is empty or null.
            schedule.setAvailablePaths(paths);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, schedule);
    }

    /**
     * Adds or changes the auto backup schedule. An enabled one needs a valid timing and 1 to 50
     * files. The saving path is eap.autobackup.path of eap.properties, or on a cloud key the
     * requested "savingPath", which must be one of the available paths.
     */
    @Override
    public OperationResponse modifyAutoBackupSchedule(ControlType controlType, JSONObject params) {
        AutoBackupSchedule schedule = requestBean(params, AutoBackupSchedule.class);
        if (schedule == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        OperationResponse valid = BeanValidator.validate(validator, schedule);
        if (!valid.success()) {
            return valid;
        }
        // Timing and file count are checked only for an enabled schedule. For example,
        // maxNoOfFiles 0 fails when enabled and passes when disabled, and 50 passes while 51
        // fails.
        if (schedule.isEnable()) {
            OperationResponse timing = validateTiming(schedule.getScheduleTime());
            if (!timing.success()) {
                return timing;
            }
            Integer files = schedule.getMaxNoOfFiles();
            if (files == null || files < MIN_BACKUP_FILES || files > MAX_BACKUP_FILES) {
                return new OperationResponse(ResErrorCode.INVALID_MAX_FILE_COUNT);
            }
        }
        // "params" is known to exist because requestBean returned a bean. optString gives an empty
        // value when "savingPath" is absent.
        String savingPath = params.getJSONObject("params").optString("savingPath");
        Schedule stored = scheduleRepository.findByScheduleType(TaskType.AutoBackup.name());
        // With nothing stored, the request becomes a new schedule.
        if (stored == null) {
            // On a software controller the path always comes from eap.properties, and any
            // requested "savingPath" is ignored.
            if (CommonUtils.isSoftwareController()) {
                Configuration configuration = ConfigurationLoader.load("eap.properties");
                if (configuration == null) {
                    return new OperationResponse(ResErrorCode.READ_CONFIG_FAILED);
                }
                schedule.setSavingPath(configuration.getProperty("eap.autobackup.path"));
            } else if (StringUtil.isEmpty(savingPath)) {
                if (schedule.isEnable()) {
                    return new OperationResponse(ResErrorCode.NO_AVAILABLE_SAVING_PATH);
                }
            } else {
                OperationResponse path = useCloudKeyPath(schedule, savingPath);
                if (!path.success()) {
                    return path;
                }
            }
            // Fills the type when the request omits it, so the stored schedule can be found again
            // by findByScheduleType.
            if (schedule.getScheduleType() == null) {
                schedule.setScheduleType(TaskType.AutoBackup.name());
            }
            return addSchedule(schedule);
        }
        // Copies the stored id when the request has none, so the refresh targets the existing
        // schedule.
        if (schedule.getScheduleId() == null) {
            schedule.setScheduleId(stored.getScheduleId());
        }
        if (CommonUtils.isSoftwareController()) {
            // A software controller keeps the stored path whatever the request names.
            schedule.setSavingPath(stored.getSavingPath());
        } else if (schedule.isEnable()) {
            OperationResponse path = useCloudKeyPath(schedule, savingPath);
            if (!path.success()) {
                return path;
            }
        }
        return refreshSchedule(schedule);
    }

    /**
     * A page of the schedules, sorted by id unless the request names a sort, searched by name.
     */
    @Override
    public OperationResponse getGridSchedules(ControlType controlType, JSONObject params) {
        QueryData query = requestBean(params, QueryData.class);
        if (query == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        // Without a sort name the page is ordered by scheduleId ascending.
        if (StringUtil.isEmpty(query.getSortName())) {
            query.setSortName("scheduleId");
            query.setSortOrder("asc");
        }
        Grid<Schedule> grid = new Grid<>(query);
        // The search key is matched against the scheduleName column.
        grid.initSearch(query.getSearchKey(), "scheduleName");
        // The total comes from count over the same grid, so it covers all matching rows and not
        // only the returned page.
        grid.setTotalRows(count(grid));
        grid.setData(getList(grid));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getScheduleTypeList(ControlType controlType, JSONObject params) {
        // Lists every TaskType name in declaration order, wrapped under "data".
        List<String> types = new ArrayList<>();
        for (TaskType type : TaskType.values()) {
            types.add(type.name());
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", types);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * The request's "params" read as the given type, or null when there are none.
     */
    private static <T> T requestBean(JSONObject request, Class<T> type) {
        // optJSONObject gives null when "params" is absent or not an object, which callers report
        // as an invalid request.
        JSONObject params = request == null ? null : request.optJSONObject("params");
        return params == null ? null : JsonUtils.fromJson(params.toString(), type);
    }

    private OperationResponse checkReboot(RebootSchedule schedule) {
        OperationResponse valid = BeanValidator.validate(validator, schedule);
        if (!valid.success()) {
            return valid;
        }
        ScheduleTime time = schedule.getScheduleTime();
        // Only a weekly timing is checked here, and a null time passes. This is less than
        // validateTiming asks of an enabled backup schedule.
        if (time != null && time.getTimingType() == TimingType.Weekly && !anyWeekday(time)) {
            return new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    private OperationResponse useCloudKeyPath(Schedule schedule, String savingPath) {
        // Fails when the requested path is empty, when no paths are available, or when the path is
        // not among them.
        List<String> paths = cloudKeyService.getAvailablePaths();
        if (StringUtil.isEmpty(savingPath) || CollectionUtils.isEmpty(paths) || !paths.contains(savingPath)) {
            return new OperationResponse(ResErrorCode.NO_AVAILABLE_SAVING_PATH);
        }
        // The backup directory is derived from the chosen path and created before the path is set
        // on the schedule. The result of creating it is not checked.
        cloudKeyService.createDirectory(cloudKeyService.getAutoBackupFileSavingPath(savingPath));
        schedule.setSavingPath(savingPath);
        return CommonResponses.SUCCESS_RESPONSE;
    }

    private static boolean anyWeekday(ScheduleTime time) {
        // True when at least one of the seven day flags is set.
        return time.isMon() || time.isTues() || time.isWen() || time.isThurs() || time.isFri()
                || time.isSat() || time.isSun();
    }

    private static OperationResponse validateTiming(ScheduleTime time) {
        // A missing time or timing type is rejected before the switch, which cannot take a null.
        if (time == null || time.getTimingType() == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // Hourly and Daily need nothing beyond the start time.
        switch (time.getTimingType()) {
            case Hourly:
            case Daily:
                return CommonResponses.SUCCESS_RESPONSE;
            case Weekly:
                return anyWeekday(time) ? CommonResponses.SUCCESS_RESPONSE
                        : new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
            case Monthly:
                // The day must be 1 to 31 and the month length is not checked, so 31 passes for
                // every month.
                return time.getDayOfMonth() > 0 && time.getDayOfMonth() < 32 ? CommonResponses.SUCCESS_RESPONSE
                        : new OperationResponse(ResErrorCode.INVALID_DAY_OF_MONTH);
            case Yearly:
                // The day must be 1 to 31 and the month 1 to 12. Because the two are checked
                // separately, month 2 with day 31 passes.
                return time.getDayOfMonth() > 0 && time.getDayOfMonth() < 32 && time.getMonthOfYear() > 0
                        && time.getMonthOfYear() < 13 ? CommonResponses.SUCCESS_RESPONSE
                        : new OperationResponse(ResErrorCode.INVALID_DATE_OF_YEAR);
            default:
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    }

    /**
     * The built service's OperationResult as a response: its value on success; on failure the
     * error code whose message it carries, else GENERAL_ERROR with that message.
     */
    private static OperationResponse toResponse(OperationResult result) {
        // A null result is reported as GENERAL_ERROR with no message.
        if (result == null) {
            return new OperationResponse(ResErrorCode.GENERAL_ERROR);
        }
        if (result.isSuccess()) {
            return new OperationResponse(ResErrorCode.SUCCESS, result.getValue());
        }
        // Codes are matched by message text, ignoring one trailing dot on either side, so "X."
        // matches a code whose message is "X". The first match in declaration order wins, and
        // SUCCESS is never chosen.
        String msg = stripDot(result.getMessage());
        for (ResErrorCode code : ResErrorCode.values()) {
            if (code != ResErrorCode.SUCCESS && stripDot(code.getMsg()).equals(msg)) {
                return new OperationResponse(code);
            }
        }
        // With no matching code, the original message and value are kept under GENERAL_ERROR.
        return new OperationResponse(ResErrorCode.GENERAL_ERROR, result.getMessage(), result.getValue());
    }

    private static String stripDot(String msg) {
        // A null message becomes an empty string so the comparison in toResponse cannot throw.
        if (msg == null) {
            return "";
        }
        // Only one trailing dot is removed, so "a.." becomes "a.".
        return msg.endsWith(".") ? msg.substring(0, msg.length() - 1) : msg;
    }
}
