/*
 * Stores scheduled tasks and keeps the task manager's running jobs in step with the stored rows.
 * Generic operations save or update a schedule, derive its cron expression and next run time from
 * its ScheduleTime through CronUtils, then add or remove the matching job. Per-schedule locks from
 * LockRegistry serialize the read-save-register steps for one id. The reboot and auto backup
 * request handlers read the "params" object of a JSON request, map it to a bean, validate it, and
 * then hand it to addSchedule or refreshSchedule. The grid, count and type-list handlers only
 * read.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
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
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.task.ScheduledJob;
import com.elranex.eap.monitor.task.TaskFactory;
import com.elranex.eap.monitor.task.util.CronUtils;
import com.elranex.eap.monitor.task.registry.LockRegistry;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleOperations;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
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
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name scheduleService; the grid helpers count(grid) and getList(grid)
 * used by getGridSchedules are inherited from AbstractFilterService.
 */
@Component("scheduleService")
public class ScheduleService extends AbstractFilterService<Schedule> implements ScheduleOperations {

    @Autowired
    private ScheduleRepository scheduleRepository;

    @Autowired
    private TaskManager taskManager;

    @Autowired
    private Validator validator;

    @Autowired
    private CloudKeyService cloudKeyService;

    private static final Logger logger = LoggerFactory.getLogger(ScheduleService.class);

    /**
     * Name of the Reboot task type, compared in refreshSchedule with the schedule's type string to
     * decide whether a missing site is filled in.
     */
    private static final String rebootType = TaskType.Reboot.name();

    private static final String autoBackupType = TaskType.AutoBackup.name();

    /**
     * Each overload passes null for the sort and filter arguments it does not take, and all of
     * them end in the four-argument form, which hands everything to the repository unchanged.
     */
    public List<Schedule> getList(QueryPage page) {
        return getList(page, null);
    }

    public List<Schedule> getList(QueryPage page, QuerySort sort) {
        return getList(page, sort, null, null);
    }

    public List<Schedule> getList(QueryPage page, List<QueryFilter> searchFilter, List<QueryFilter> fieldFilters) {
        return getList(page, null, searchFilter, fieldFilters);
    }

    public List<Schedule> getList(QueryPage page, QuerySort sort, List<QueryFilter> searchFilter,
            List<QueryFilter> fieldFilters) {
        return scheduleRepository.getByFilters(page, sort, searchFilter, fieldFilters);
    }

    /**
     * Uses the same search and field filters as getList, so a grid's total row count describes the
     * same set that its pages are cut from.
     */
    @Override
    public long count(List<QueryFilter> searchFilter, List<QueryFilter> fieldFilters) {
        return scheduleRepository.countByFilters(searchFilter, fieldFilters);
    }

    /**
     * Reads the stored enable flag only, so the result can include schedules that TaskFactory
     * builds no job for.
     */
    @Override
    public List<Schedule> getEnableSchedules() {
        return scheduleRepository.findByEnable(true);
    }

    /**
     * A null schedule is rejected with INVALID_PARAMETER. Otherwise the cron and next run time are
     * derived before the save so the stored row carries them, and a job is registered only when
     * the enable flag is on.
     */
    @Override
    public OperationResponse addSchedule(Schedule schedule) {
        if(schedule==null){
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        // The current thread's site always replaces any site the caller set, including one mapped
        // from an auto backup request.
        schedule.setSite(SiteHolder.getThreadSite());
        schedule.setScheduleCron(CronUtils.toCronExpression(schedule.getScheduleTime()));
        schedule.setNextExecute(CronUtils.nextExecuteTime(schedule.getScheduleTime()));
        // The instance returned by the repository, not the argument, is registered and returned to
        // the caller.
        Schedule savedSchedule = scheduleRepository.save(schedule);
        if (schedule.isEnable()) {
            registerTask(savedSchedule);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, savedSchedule);
    }

    /**
     * Updates a stored schedule and brings its job in line. It expects the id to belong to a
     * stored schedule, because the stored cron and enable flag are read directly. It returns
     * success once the save and task changes finish.
     */
    @Override
    public OperationResponse refreshSchedule(Schedule schedule) {
        if (schedule == null) {
            logger.debug("Schedule is null");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
        if(schedule.getSite()==null&&rebootType.equals(schedule.getScheduleType())){
            schedule.setSite(SiteHolder.getThreadSite());
        }
        // The per-id lock keeps delete, enable, disable and this refresh on the same schedule from
        // interleaving between the repository read and the task manager update.
        synchronized (LockRegistry.lockFor(schedule.getScheduleId())) {
            Schedule oldSchedule = scheduleRepository.findOne(schedule.getScheduleId());
            String cron = CronUtils.toCronExpression(schedule.getScheduleTime());
            // An equal cron string means the timing did not change. The old next run time is
            // therefore kept, and the job is only touched when the enable flag flips. For example,
            // renaming a Daily 00:00 schedule leaves the cron the same, so a running job stays as
            // it is.
            if (oldSchedule.getScheduleCron().equals(cron)) {
                schedule.setScheduleCron(cron);
                schedule.setNextExecute(oldSchedule.getNextExecute());
                scheduleRepository.save(schedule);
                //disable the schedule
                if (!schedule.isEnable() && oldSchedule.isEnable()) {
                    taskManager.removeTask(schedule.getScheduleId());
                }
                //enable the schedule
                if (schedule.isEnable() && !oldSchedule.isEnable()) {
                    registerTask(schedule);
                }
            } else {
                // The timing changed, so the next run time is recomputed. The old job is removed
                // whether or not one was registered, and a new one is built from the new cron if
                // the schedule is enabled.
                schedule.setScheduleCron(cron);
                schedule.setNextExecute(CronUtils.nextExecuteTime(schedule.getScheduleTime()));
                scheduleRepository.save(schedule);
                taskManager.removeTask(schedule.getScheduleId());
                if (schedule.isEnable()) {
                    registerTask(schedule);
                }
            }
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    /**
     * A null id gives INVALID_ARGUMENT_RESULT and an unknown id gives a failure message. Otherwise
     * the row is deleted and then its job is removed, both under the per-id lock.
     */
    @Override
    public OperationResult deleteSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ARGUMENT_RESULT;
        }
        synchronized (LockRegistry.lockFor(scheduleId)) {
            Schedule existSchedule = scheduleRepository.findOne(scheduleId);
            if (existSchedule == null) {
                return new OperationResult(false, "Task to be deleted is not exist.");
            }
            scheduleRepository.delete(existSchedule);
            taskManager.removeTask(scheduleId);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Enabling fails if the schedule is already enabled or if no next run time can be computed.
     * Otherwise the schedule is saved and its job is registered.
     */
    @Override
    public OperationResult enableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ARGUMENT_RESULT;
        }
        synchronized (LockRegistry.lockFor(scheduleId)) {
            Schedule existSchedule = scheduleRepository.findOne(scheduleId);
            if (existSchedule == null) {
                return new OperationResult(false, "Task to be enabled is not exist.");
            }
            if (existSchedule.isEnable()) {
                return new OperationResult(false, "Task " + existSchedule.getScheduleName() + " is alreadly enabled.");
            }
            existSchedule.setEnable(true);
            // Recomputed from the timing rather than reused, because the stored value was not
            // updated while the schedule was disabled.
            existSchedule.setNextExecute(CronUtils.nextExecuteTime(existSchedule.getScheduleTime()));
            // A weekly schedule saved switched off with no weekday has no next time and cannot run.
            if (existSchedule.getNextExecute() == 0L) {
                return new OperationResult(false, "Please select at least one day of the week.");
            }
            scheduleRepository.save(existSchedule);
            registerTask(existSchedule);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Mirrors enableSchedule: the flag is cleared and saved, then the job is removed under the
     * same per-id lock.
     */
    @Override
    public OperationResult disableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ARGUMENT_RESULT;
        }
        synchronized (LockRegistry.lockFor(scheduleId)) {
            Schedule existSchedule = scheduleRepository.findOne(scheduleId);
            if (existSchedule == null) {
                return new OperationResult(false, "Task to be disabled is not exist.");
            }
            if (!existSchedule.isEnable()) {
                return new OperationResult(false, "Task " + existSchedule.getScheduleName() + " is alreadly disabled.");
            }
            existSchedule.setEnable(false);
            scheduleRepository.save(existSchedule);
            taskManager.removeTask(scheduleId);
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * When TaskFactory returns null, nothing is added, so the schedule stays saved and enabled
     * without a running job.
     */
    private void registerTask(Schedule schedule) {
        ScheduledJob scheduledJob = TaskFactory.createTask(schedule);
        if (scheduledJob != null) {
            taskManager.addTask(scheduledJob);
        }
    }

    @Override
    public Schedule getSchedule(String id) {
        return scheduleRepository.findOne(id);
    }

    /**
     * Copies the repository's iterable of every stored schedule into a list.
     */
    @Override
    public List<Schedule> getAllSchedules() {
        return CollectionUtil.toList(scheduleRepository.findAll());
    }

    /**
     * Covers schedules of all sites, not only the thread's site. Each deletion goes through
     * deleteSchedule, so each one takes its own per-id lock.
     */
    @Override
    public void deletAllSchedules() {
        List<Schedule> list = getAllSchedules();
        if (!CollectionUtils.isEmpty(list)) {
            for (Schedule s : list) {
                deleteSchedule(s.getScheduleId());
            }
        }
    }

    /**
     * Limited to the current thread's site. The rows are deleted in one call and the jobs are
     * removed afterwards, without the per-id locks the single-schedule operations take.
     */
    @Override
    public void deleteBySite() {
        List<Schedule> schedules = scheduleRepository.findBySite(SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(schedules)) {
            scheduleRepository.delete(schedules);
            for (Schedule schedule : schedules) {
                taskManager.removeTask(schedule.getScheduleId());
            }
        }
    }

    /**
     * The site lock comes from a different LockRegistry, keyed by site. Two concurrent first reads
     * for one site therefore cannot both pass the lookup and save two default reboot schedules.
     */
    @Override
    public OperationResponse getRebootSchedule(ControlType controlType, JSONObject req) {
        synchronized (com.elranex.eap.common.lock.LockRegistry.getSiteLock(SiteHolder.getThreadSite())) {
            Schedule schedule = getOrCreateRebootSchedule();
            return new OperationResponse(ResErrorCode.SUCCESS, schedule);
        }
    }

    /**
     * Reads "params", which json-lib's optJSONObject gives as null when it is absent or not an
     * object. It then maps params onto a RebootSchedule, runs bean validation and the weekday
     * check, and creates the schedule through addSchedule.
     */
    @Override
    @Deprecated
    public OperationResponse addRebootSchedule(ControlType controlType, JSONObject req) {
        JSONObject paramsJsnObj = req.optJSONObject("params");
        if (paramsJsnObj == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        RebootSchedule addReq = (RebootSchedule) JSONObject.toBean(paramsJsnObj, RebootSchedule.class);
        OperationResponse vd = BeanValidator.validate(validator, addReq);
        if (!vd.success()) {
            return vd;
        }
        OperationResponse vd1 = checkWeekdays(addReq);
        if (!vd1.success()) {
            return vd1;
        }
        return addSchedule(addReq);
    }

    /**
     * Runs the same parsing and checks as addRebootSchedule, but updates through refreshSchedule.
     * The request must therefore carry the id of a stored schedule, and a missing site is filled
     * in there because the type is Reboot.
     */
    @Override
    public OperationResponse modifyRebootSchedule(ControlType controlType, JSONObject req) {
        JSONObject paramsJsnObj = req.optJSONObject("params");
        if (paramsJsnObj == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        RebootSchedule modifyReq = (RebootSchedule) JSONObject.toBean(paramsJsnObj, RebootSchedule.class);
        OperationResponse vd = BeanValidator.validate(validator, modifyReq);
        if (!vd.success()) {
            return vd;
        }
        OperationResponse vd1 = checkWeekdays(modifyReq);
        if (!vd1.success()) {
            return vd1;
        }
        return refreshSchedule(modifyReq);
    }

    /**
     * Looks up the auto backup schedule by type alone, with no site filter. When none is stored,
     * it returns an unsaved default: site "Default", disabled, at most 7 files, start 00:00:00,
     * and no timing type set.
     */
    @Override
    public OperationResponse getAutoBackupSetting(ControlType controlType, JSONObject req) {
        // The cast relies on the row stored under the AutoBackup type being an AutoBackupSchedule.
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepository
                .findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule) {
            schedule = new AutoBackupSchedule();
            schedule.setSite("Default");
            schedule.setEnable(false);
            schedule.setScheduleType(TaskType.AutoBackup.name());
            schedule.setMaxNoOfFiles(7);
            ScheduleTime time = new ScheduleTime();
            time.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(time);
        }
        if (!CommonUtils.isSoftwareController()) {
            List<String> paths = cloudKeyService.getAvailablePaths();
            // no path available: the backup cannot stay enabled
            if (CollectionUtils.isEmpty(paths) && schedule.isEnable()) {
                schedule.setEnable(false);
                // Only a stored schedule can reach this call, since the unsaved default is
                // disabled. With the cron unchanged, refreshSchedule saves the cleared flag and
                // removes the job because the old copy was enabled.
                refreshSchedule(schedule);
            }
            // The path list is attached to the returned object only when the controller is not a
            // software controller.
            schedule.setAvailablePaths(paths);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, schedule);
    }

    /**
     * Creates the auto backup schedule when none is stored and updates it otherwise. Timing and
     * file-count checks apply only when the request enables it, so a disabled request is saved
     * without them.
     */
    @Override
    public OperationResponse modifyAutoBackupSchedule(ControlType controlType, JSONObject req) {
        JSONObject paramsJsnObj = req.optJSONObject("params");
        if (null == paramsJsnObj) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        AutoBackupSchedule modifyReq = (AutoBackupSchedule) JSONObject.toBean(paramsJsnObj, AutoBackupSchedule.class);
        OperationResponse vd = BeanValidator.validate(validator, modifyReq);
        if (!vd.success()) {
            return vd;
        }
        if (modifyReq.isEnable()) {
            OperationResponse or = validateTiming(modifyReq.getScheduleTime());
            if (!or.success()) {
                return or;
            }
            // The file count must be from 1 to 50. For example, null, 0 or 51 each return
            // INVALID_MAX_FILE_COUNT, while 7 passes.
            if (null == modifyReq.getMaxNoOfFiles() || modifyReq.getMaxNoOfFiles() < 1 || modifyReq.getMaxNoOfFiles() > 50) {
                return new OperationResponse(ResErrorCode.INVALID_MAX_FILE_COUNT);
            }
        }
        // Creation branch. A software controller takes the path from the eap.autobackup.path
        // property, or returns READ_CONFIG_FAILED when the file cannot be loaded. On other
        // controllers an empty path is rejected only when enabling. A given path must appear in
        // the available list, and its backup directory is created first.
        if (null == scheduleRepository.findByScheduleType(TaskType.AutoBackup.name())) {
            logger.debug("A new auto backup schedule");
            // json-lib's optString gives an empty string when savingPath is absent, so a missing
            // key lands in the empty-path case below.
            String savingPath = paramsJsnObj.optString("savingPath");
            logger.debug(savingPath);
            if (CommonUtils.isSoftwareController() || StringUtils.isEmpty(savingPath)) {
                if (CommonUtils.isSoftwareController()) {
                    Configuration configuration = ConfigurationLoader.load("eap.properties");
                    if (configuration == null) {
                        return new OperationResponse(ResErrorCode.READ_CONFIG_FAILED);
                    }
                    modifyReq.setSavingPath(configuration.getProperty("eap.autobackup.path"));
                } else {
                    if (modifyReq.isEnable()) {
                        return new OperationResponse(ResErrorCode.NO_AVAILABLE_SAVING_PATH);
                    }
                }
            } else {
                if (!CommonUtils.isSoftwareController()) {
                    if (!isAvailablePath(savingPath)) {
                        return new OperationResponse(ResErrorCode.NO_AVAILABLE_SAVING_PATH);
                    }
                    cloudKeyService.createDirectory(cloudKeyService.getAutoBackupFileSavingPath(savingPath));
                    modifyReq.setSavingPath(savingPath);
                }
            }
            // The type is filled in so that later lookups by the AutoBackup type find this row.
            if (null == modifyReq.getScheduleType()) {
                modifyReq.setScheduleType(TaskType.AutoBackup.name());
            }
            return addSchedule(modifyReq);
        } else {
            // Update branch. A software controller keeps the stored saving path and ignores any
            // path in the request. Other controllers check and create the requested path only when
            // enabling; when disabling, the path mapped from the request is passed on unchecked.
            if (CommonUtils.isSoftwareController()) {
                // The cast and the read of the saving path rely on the request's scheduleId naming
                // a stored auto backup schedule.
                AutoBackupSchedule auSchedule = (AutoBackupSchedule) getSchedule(modifyReq.getScheduleId());
                modifyReq.setSavingPath(auSchedule.getSavingPath());
            } else {
                if (modifyReq.isEnable()) {
                    String savingPath = paramsJsnObj.optString("savingPath");
                    if (StringUtils.isEmpty(savingPath) || !isAvailablePath(savingPath)) {
                        return new OperationResponse(ResErrorCode.NO_AVAILABLE_SAVING_PATH);
                    }
                    cloudKeyService.createDirectory(cloudKeyService.getAutoBackupFileSavingPath(savingPath));
                    modifyReq.setSavingPath(savingPath);
                }
            }
            return refreshSchedule(modifyReq);
        }
    }

    /**
     * When no sort name is given, rows are sorted by scheduleId ascending. The search key is
     * matched against scheduleName only, and the total is counted with the same grid before the
     * page data is fetched.
     */
    @Override
    public OperationResponse getGridSchedules(ControlType controlType, JSONObject params) {
        JSONObject paramsJsnObj = params.optJSONObject("params");
        if (paramsJsnObj == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.INVALID_REQUEST_RESPONSE;
        }
        QueryData getGridReq = (QueryData) JSONObject.toBean(paramsJsnObj, QueryData.class);
        if (StringUtil.isEmpty(getGridReq.getSortName())) {
            getGridReq.setSortName("scheduleId");
            getGridReq.setSortOrder("asc");
        }
        Grid<Schedule> grid = new Grid<>(getGridReq);
        grid.initSearch(getGridReq.getSearchKey(), new String[]{"scheduleName"});
        grid.setTotalRows(count(grid));
        grid.setData(getList(grid));
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    /**
     * Returns every TaskType name in declaration order, wrapped in a map under the key "data".
     */
    @Override
    public OperationResponse getScheduleTypeList(ControlType controlType, JSONObject params) {
        List<String> list = new ArrayList<>();
        TaskType[] types = TaskType.values();
        if (types != null && types.length > 0) {
            for (TaskType type : types) {
                list.add(type.name());
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", list);
        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    /**
     * Needs an exact string match against the paths CloudKeyService reports. An empty or null list
     * always gives false.
     */
    private boolean isAvailablePath(String savingPath) {
        List<String> paths = cloudKeyService.getAvailablePaths();
        return !CollectionUtils.isEmpty(paths) && paths.contains(savingPath);
    }

    /**
     * Non-weekly timings always pass. A weekly timing passes if any one day is set, for example
     * only Saturday, and fails with NO_WEEKDAY_SELECTED when all seven day flags are false.
     */
    private OperationResponse checkWeekdays(Schedule schedule) {
        boolean isCorrect = false;
        ScheduleTime time = schedule.getScheduleTime();
        if (time.getTimingType().equals(TimingType.Weekly)) {
            if (time.isMon()) {
                isCorrect = true;
            }
            if (time.isTues()) {
                isCorrect = true;
            }
            if (time.isWen()) {
                isCorrect = true;
            }
            if (time.isThurs()) {
                isCorrect = true;
            }
            if (time.isFri()) {
                isCorrect = true;
            }
            if (time.isSat()) {
                isCorrect = true;
            }
            if (time.isSun()) {
                isCorrect = true;
            }
        } else {
            isCorrect = true;
        }
        if (isCorrect) {
            return CommonResponses.SUCCESS_RESPONSE;
        } else {
            return new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
        }
    }

    /**
     * Hourly and Daily always pass, and Weekly needs a day as in checkWeekdays. Monthly needs day
     * 1 to 31, and Yearly also needs month 1 to 12. The day is not checked against the month, so
     * day 31 of month 2 passes. Any other timing type returns INVALID_PARAMETER.
     */
    private OperationResponse validateTiming(ScheduleTime timing) {
        TimingType type = timing.getTimingType();
        switch (type) {
            case Hourly:
                return CommonResponses.SUCCESS_RESPONSE;
            case Daily:
                return CommonResponses.SUCCESS_RESPONSE;
            case Weekly:
                if (timing.isMon() || timing.isTues() || timing.isWen() || timing.isThurs() || timing.isFri()
                        || timing.isSat() || timing.isSun()) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
            case Monthly:
                // The bounds exclude 0 and 32, so day 0 returns INVALID_DAY_OF_MONTH and day 31 is
                // accepted.
                if (timing.getDayOfMonth() > 0 && timing.getDayOfMonth() < 32) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.INVALID_DAY_OF_MONTH);
            case Yearly:
                if (timing.getDayOfMonth() > 0 && timing.getDayOfMonth() < 32 && timing.getMonthOfYear() > 0
                        && timing.getMonthOfYear() < 13) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.INVALID_DATE_OF_YEAR);

            default:
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    }

    /**
     * Returns the reboot schedule of the thread's site. If none exists, it builds a disabled Daily
     * 00:00:00 one with its cron and next run time, and saves it. The first read therefore stores
     * a row, but no job is registered because the schedule is disabled.
     */
    private Schedule getOrCreateRebootSchedule() {
        String curSite = SiteHolder.getThreadSite();
        Schedule schedule = scheduleRepository.findByScheduleTypeAndSite(TaskType.Reboot.name(), curSite);
        if (schedule == null) {
            schedule = new RebootSchedule();
            schedule.setSite(curSite);
            schedule.setEnable(false);
            ScheduleTime time = new ScheduleTime();
            time.setTimingType(TimingType.Daily);
            time.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(time);
            schedule.setScheduleType(TaskType.Reboot.name());
            schedule.setScheduleCron(CronUtils.toCronExpression(time));
            schedule.setNextExecute(CronUtils.nextExecuteTime(schedule.getScheduleTime()));
            schedule = scheduleRepository.save(schedule);
        }
        return schedule;
    }

}
