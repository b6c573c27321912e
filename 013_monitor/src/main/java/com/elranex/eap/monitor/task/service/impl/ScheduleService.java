/*
 * Keeps stored schedules and their running tasks in step. Each write path derives a cron
 * expression and a next execution time from the schedule time through NextExecuteCalculator, saves
 * through ScheduleRepository, and then starts or cancels the matching task in TaskManager
 * according to the enable flag. Work on one schedule synchronizes on a per-id lock from
 * ScheduleLockRegistry, while getRebootSchedule and modifyLogEmailSchedule also take a per-site
 * lock from LockRegistry around their find-or-create step. The JSON request handlers read the
 * "params" object, validate it, and then hand it to addSchedule or refreshSchedule.
 */
package com.elranex.eap.monitor.task.service.impl;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.LogEmailSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.domain.scheduler.bean.HMS;
import com.elranex.eap.domain.scheduler.bean.LogEmailScheduleType;
import com.elranex.eap.domain.scheduler.bean.ScheduleTime;
import com.elranex.eap.domain.scheduler.bean.TaskType;
import com.elranex.eap.domain.scheduler.bean.TimingType;
import com.elranex.eap.domain.ui.Grid;
import com.elranex.eap.domain.ui.QueryData;
import com.elranex.eap.domain.ui.QueryFilter;
import com.elranex.eap.domain.ui.QueryPage;
import com.elranex.eap.domain.ui.QuerySort;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.service.impl.AbstractFilterService;
import com.elranex.eap.monitor.cloudkey.service.CloudKeyService;
import com.elranex.eap.monitor.task.ScheduleTask;
import com.elranex.eap.monitor.task.ScheduleTaskFactory;
import com.elranex.eap.monitor.task.lock.ScheduleLockRegistry;
import com.elranex.eap.monitor.task.cron.NextExecuteCalculator;
import com.elranex.eap.monitor.task.repo.ScheduleRepository;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.multicontrol.ControlType;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.validation.BeanValidator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Validator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@KeepClass
public class ScheduleService extends AbstractFilterService<Schedule> implements ScheduleServiceI {

    /**
     * Injected by Spring and also settable through its setter; every read, count and write in this
     * class goes through it.
     */
    @Autowired
    private ScheduleRepository scheduleRepo;
    private TaskManager taskManager;
    private Validator validator;
    private CloudKeyService cloudKeyService;

    private static final Logger logger = LoggerFactory.getLogger(ScheduleService.class);
    /**
     * Type names stored in a schedule's scheduleType; the repository lookups and the site check in
     * refreshSchedule compare against them.
     */
    private static final String REBOOT_SCHEDULE_TYPE = TaskType.Reboot.name();
    private static final String AUTO_BACKUP_SCHEDULE_TYPE = TaskType.AutoBackup.name();
    private static final String LOG_EMAIL_SCHEDULE_TYPE = TaskType.LogEmail.name();

    public void setScheduleRepo(ScheduleRepository scheduleRepo) {
        this.scheduleRepo = scheduleRepo;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }

    public void setCloudKeyService(CloudKeyService cloudKeyService) {
        this.cloudKeyService = cloudKeyService;
    }

    /**
     * Each shorter getList overload passes null for the sort or filters it lacks and ends in the
     * four-argument version.
     */
    public List<Schedule> getList(QueryPage queryPage) {
        return this.getList(queryPage, null);
    }

    public List<Schedule> getList(QueryPage queryPage, QuerySort querySort) {
        return this.getList(queryPage, querySort, null, null);
    }

    public List<Schedule> getList(QueryPage queryPage, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return this.getList(queryPage, null, filters, searchFilters);
    }

    /**
     * Paging, sorting, filtering and searching are all done by the repository query.
     */
    public List<Schedule> getList(QueryPage queryPage, QuerySort querySort, List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        List<Schedule> schedules = scheduleRepo.getByFilters(queryPage, querySort, filters, searchFilters);
        return schedules;
    }

    /**
     * Counts with the same filters as getList, so a grid can report total rows next to one page of
     * data.
     */
    @Override
    public long count(List<QueryFilter> filters, List<QueryFilter> searchFilters) {
        return scheduleRepo.countByFilters(filters, searchFilters);
    }

    @Override
    public List<Schedule> getEnableSchedules() {
        return scheduleRepo.findByEnable(true);
    }

    /**
     * Stamps the current thread's site, derives cron and next execution from the schedule time,
     * and saves before any task starts. The task and the response both use the entity returned by
     * save, but the enable check reads the input object. A disabled schedule is stored without
     * starting a task.
     */
    @Override
    public OperationResponse addSchedule(Schedule schedule) {
        if (schedule == null) {
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // Any site already on the input is replaced by the thread's site.
        schedule.setSite(SiteHolder.getThreadSite());
        schedule.setScheduleCron(NextExecuteCalculator.calculateCron(schedule.getScheduleTime()));
        schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(schedule.getScheduleTime()));
        Schedule s = scheduleRepo.save(schedule);
        if (schedule.isEnable()) {
            startScheduleTask(s);
        }
        return new OperationResponse(ResErrorCode.SUCCESS, s);
    }

    /**
     * Saves an edited schedule and reconciles its task by comparing the new cron with the stored
     * one. With the same cron, the stored next execution is kept and the task is touched only when
     * the enable flag flips. With a different cron, the next execution is recomputed and the old
     * task is cancelled, then restarted if enabled. The result is SUCCESS_RESPONSE on every path
     * that gets past the null check.
     */
    @Override
    public OperationResponse refreshSchedule(Schedule schedule) {
        if (schedule == null) {
            logger.debug("Schedule is null");
            return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }

        // Only reboot schedules that arrive without a site get the thread's site; other types keep
        // whatever site they carry.
        if (schedule.getSite() == null && REBOOT_SCHEDULE_TYPE.equals(schedule.getScheduleType())) {
            schedule.setSite(SiteHolder.getThreadSite());
        }

        // The per-id lock makes this read-compare-save-reschedule run one at a time with delete,
        // enable and disable on the same id. The id must name a stored schedule, because its cron
        // and enable flag are read below.
        synchronized (ScheduleLockRegistry.getLock(schedule.getScheduleId())) {
            Schedule oldS = scheduleRepo.findOne(schedule.getScheduleId());
            String newCron = NextExecuteCalculator.calculateCron(schedule.getScheduleTime());
            // Example: stored cron and new cron are equal, and the stored flag is enabled while
            // the new one is disabled; then only the cancel branch below runs and the saved next
            // execution stays as before.
            if (oldS.getScheduleCron().equals(newCron)) {
                schedule.setScheduleCron(newCron);
                // Keeping the stored next execution means that edits which leave the timing
                // unchanged, such as a rename, do not shift the next run.
                schedule.setNextExecute(oldS.getNextExecute());
                scheduleRepo.save(schedule);

                if (!schedule.isEnable() && oldS.isEnable()) {
                    taskManager.cancelTask(schedule.getScheduleId());
                }

                if (schedule.isEnable() && !oldS.isEnable()) {
                    startScheduleTask(schedule);
                }
            } else {
                // The cron changed, so the old task may be timed wrongly. It is cancelled whether
                // or not it was enabled, and a new one is started from the new timing only if the
                // schedule is enabled.
                schedule.setScheduleCron(newCron);
                schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(schedule.getScheduleTime()));
                scheduleRepo.save(schedule);
                taskManager.cancelTask(schedule.getScheduleId());
                if (schedule.isEnable()) {
                    startScheduleTask(schedule);
                }
            }
        }
        return CommonResponses.SUCCESS_RESPONSE;
    }

    /**
     * Rejects a null id and reports failure when no row exists. Otherwise it removes the row and
     * cancels the task under the per-id lock, so an enable on the same id cannot start a task in
     * between.
     */
    @Override
    public OperationResult deleteSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ID_RESULT;
        }

        synchronized (ScheduleLockRegistry.getLock(scheduleId)) {
            Schedule s = scheduleRepo.findOne(scheduleId);
            if (s == null) {
                return new OperationResult(false, "Task to be deleted is not exist.");
            }
            scheduleRepo.delete(s);
            taskManager.cancelTask(scheduleId);
        }

        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Fails when the schedule is missing or already flagged enabled. Otherwise it recomputes the
     * next execution from the schedule time, so the value saved while disabled is replaced, then
     * saves and starts the task under the per-id lock.
     */
    @Override
    public OperationResult enableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ID_RESULT;
        }

        synchronized (ScheduleLockRegistry.getLock(scheduleId)) {
            Schedule schedule = scheduleRepo.findOne(scheduleId);
            if (schedule == null) {
                return new OperationResult(false, "Task to be enabled is not exist.");
            } else if (schedule.isEnable()) {
                return new OperationResult(false, "Task " + schedule.getScheduleName() + " is alreadly enabled.");
            } else {
                schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(schedule.getScheduleTime()));
                scheduleRepo.save(schedule);
                startScheduleTask(schedule);
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * Fails when the schedule is missing or already flagged disabled. Otherwise it cancels the
     * running task while holding the per-id lock.
     */
    @Override
    public OperationResult disableSchedule(String scheduleId) {
        if (scheduleId == null) {
            return CommonResponses.INVALID_ID_RESULT;
        }
        synchronized (ScheduleLockRegistry.getLock(scheduleId)) {
            Schedule schedule = scheduleRepo.findOne(scheduleId);
            if (schedule == null) {
                return new OperationResult(false, "Task to be disabled is not exist.");
            } else if (schedule.isEnable() == false) {
                return new OperationResult(false, "Task " + schedule.getScheduleName() + " is alreadly disabled.");
            } else {
                taskManager.cancelTask(scheduleId);
            }
        }
        return CommonResponses.SUCCESS_RESULT;
    }

    /**
     * The factory may return null, for example for a type it does not build; then no task starts
     * and the callers still report success.
     */
    private void startScheduleTask(Schedule schedule) {
        ScheduleTask task = ScheduleTaskFactory.createTask(schedule);
        if (task != null) {
            taskManager.startTask(task);
        }
    }

    /**
     * Returns whatever the repository returns for the id, with no extra handling here.
     */
    @Override
    public Schedule getSchedule(String scheduleId) {
        return scheduleRepo.findOne(scheduleId);
    }

    @Override
    public List<Schedule> getAllSchedules() {
        return CollectionUtil.toList(scheduleRepo.findAll());
    }

    /**
     * Deletes across every site, one id at a time through deleteSchedule, so each delete takes its
     * own lock and cancels its own task. The failure result for a row that has already disappeared
     * is ignored.
     */
    @Override
    public void deletAllSchedules() {
        List<Schedule> sList = getAllSchedules();
        if (!CollectionUtils.isEmpty(sList)) {
            for (Schedule s : sList) {
                deleteSchedule(s.getScheduleId());
            }
        }
    }

    /**
     * Limited to the thread's site. Rows are removed in one batch and their tasks cancelled
     * afterwards, without the per-id locks that deleteSchedule takes.
     */
    @Override
    public void deleteBySite() {
        List<Schedule> sList = scheduleRepo.findBySite(SiteHolder.getThreadSite());
        if (!CollectionUtils.isEmpty(sList)) {
            scheduleRepo.delete(sList);
            for (Schedule s : sList) {
                taskManager.cancelTask(s.getScheduleId());
            }
        }
    }

    //Reboot Schedule ***
    @Override
    public OperationResponse getRebootSchedule(ControlType controlType, JSONObject reqObj) {
        // The site lock stops two first requests for the same site from each creating and saving a
        // default reboot schedule.
        synchronized (LockRegistry.getLock(SiteHolder.getThreadSite())) {
			Schedule schedule = getOrCreateRebootSchedule();
			return new OperationResponse(ResErrorCode.SUCCESS, schedule);
		}
    }

    @Override
    @Deprecated
    public OperationResponse addRebootSchedule(ControlType controlType, JSONObject reqObj) {
        // The deprecated path uses the same checks as modifyRebootSchedule: params must exist,
        // bean validation must pass, and a weekly schedule needs a weekday. The result is then
        // saved as a new schedule.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.MISSING_PARAMS_RESPONSE;
        }

        RebootSchedule schedule = JsonUtils.fromJson(params.toString(), RebootSchedule.class);
        OperationResponse validateResponse = BeanValidator.validate(validator, schedule);

        if (!validateResponse.success()) {
            return validateResponse;
        }

        validateResponse = validateWeekdays(schedule);

        if (!validateResponse.success()) {
            return validateResponse;
        }
        return addSchedule(schedule);
    }

    @Override
    public OperationResponse modifyRebootSchedule(ControlType controlType, JSONObject reqObj) {
        // A missing params object is reported as missing parameters instead of failing later
        // during parsing.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.MISSING_PARAMS_RESPONSE;
        }

        RebootSchedule schedule = JsonUtils.fromJson(params.toString(), RebootSchedule.class);
        OperationResponse validateResponse = BeanValidator.validate(validator, schedule);
        if (!validateResponse.success()) {
            return validateResponse;
        }

        validateResponse = validateWeekdays(schedule);

        if (!validateResponse.success()) {
            return validateResponse;
        }
        // Updates go through refreshSchedule, so the parsed schedule's id must name a stored
        // schedule and the task is rescheduled only when the cron or the enable flag changes.
        return refreshSchedule(schedule);
    }

    @Override
    public OperationResponse getAutoBackupSetting(ControlType controlType, JSONObject reqObj) {
        // Looks the setting up by type alone, not by site.
        AutoBackupSchedule schedule = (AutoBackupSchedule) scheduleRepo.findByScheduleType(TaskType.AutoBackup.name());
        if (null == schedule) {
            // When nothing is stored, a default is built in memory and is not saved here:
            // disabled, at most 7 files, start time midnight, and no timing type set.
            schedule = new AutoBackupSchedule();
            schedule.setSite("Default");
            schedule.setEnable(false);
            schedule.setScheduleType(TaskType.AutoBackup.name());
            schedule.setMaxNoOfFiles(7);
            ScheduleTime st = new ScheduleTime();
            st.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(st);
        }

        // Only outside the software controller are cloud key paths attached. When none are
        // available and the schedule is enabled, it is switched off and persisted through
        // refreshSchedule, so it no longer runs without a path.
        if (!CommonUtils.isSoftwareController()) {
            List cloudKeyDevicePaths = cloudKeyService.getAvailablePaths();
            if (CollectionUtils.isEmpty(cloudKeyDevicePaths)) {
                if (schedule.isEnable()) {
                    schedule.setEnable(false);
                    refreshSchedule(schedule);
                }
            }
            schedule.setAvailablePaths(cloudKeyDevicePaths);
        }


        return new OperationResponse(ResErrorCode.SUCCESS, schedule);
    }

    /**
     * Checks the time and the file limit only when enabling. Then it creates or updates depending
     * on whether any auto backup schedule is stored. The software controller always gets a fixed
     * saving path. Elsewhere a supplied path has its parent directory created through
     * cloudKeyService before the path is stored.
     */
    @Override
    public OperationResponse modifyAutoBackupSchedule(ControlType controlType, JSONObject reqObj) {
        JSONObject params = reqObj.optJSONObject("params");
        if (null == params) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.MISSING_PARAMS_RESPONSE;
        }
        AutoBackupSchedule schedule = JsonUtils.fromJson(params.toString(), AutoBackupSchedule.class);
        OperationResponse validateResponse = BeanValidator.validate(validator, schedule);
        if (!validateResponse.success()) {
            return validateResponse;
        }
        if (schedule.isEnable()) {
            OperationResponse response = validateScheduleTime(schedule.getScheduleTime());
            if (!response.success()) {
                return response;
            }

            // The null test comes first so the comparisons never unbox a null count. The accepted
            // range is 1 to 50; for example, 0 or 51 gives INVALID_MAX_NO_OF_FILES.
            if (null == schedule.getMaxNoOfFiles() || schedule.getMaxNoOfFiles() < 1 || schedule.getMaxNoOfFiles() > 50) {
                return new OperationResponse(ResErrorCode.INVALID_MAX_NO_OF_FILES);
            }
        }

        if (null == scheduleRepo.findByScheduleType(TaskType.AutoBackup.name())) {
            logger.debug("A new auto backup schedule");
            // optString returns an empty string when the key is absent, so the isEmpty checks
            // below treat a missing path and an empty path alike.
            String savingPath = params.optString("savingPath");
            logger.debug(savingPath);
            if (CommonUtils.isSoftwareController()) {
                schedule.setSavingPath("/data/autobackup");
            } else {
                // A new schedule needs a saving path only when it is being enabled; a new disabled
                // one may be saved without a path.
                if (StringUtils.isEmpty(savingPath) && schedule.isEnable()) {
                    return new OperationResponse(ResErrorCode.INVALID_SAVING_PATH);
                }

                if (!StringUtils.isEmpty(savingPath)) {
                    String parentPath = cloudKeyService.getAutoBackupFileSavingPath(savingPath);
                    cloudKeyService.createDirectory(parentPath);
                    schedule.setSavingPath(savingPath);
                }
            }

            // The type is filled in when the JSON lacks it, so later findByScheduleType lookups
            // find this schedule.
            if (null == schedule.getScheduleType()) {
                schedule.setScheduleType(TaskType.AutoBackup.name());
            }
            return addSchedule(schedule);
        } else {
            if (CommonUtils.isSoftwareController()) {
                schedule.setSavingPath("/data/autobackup");
            } else {
                // On update, a path is processed only when enabling. It needs both a non-empty
                // path and at least one available device path; otherwise the result is
                // INVALID_SAVING_PATH.
                if (schedule.isEnable()) {
                    String savingPath = params.optString("savingPath");

                    if (StringUtils.isEmpty(savingPath) || CollectionUtils.isEmpty(cloudKeyService.getAvailablePaths())) {
                        return new OperationResponse(ResErrorCode.INVALID_SAVING_PATH);
                    }

                    String parentPath = cloudKeyService.getAutoBackupFileSavingPath(savingPath);
                    cloudKeyService.createDirectory(parentPath);
                    schedule.setSavingPath(savingPath);
                }
            }
            return refreshSchedule(schedule);
        }
    }

    @Override
    public OperationResponse getGridSchedules(ControlType controlType, JSONObject reqObj) {
        // Builds one page of schedules for a table view. With no sort field given, it sorts by
        // scheduleId ascending, and the search key is matched against scheduleName. The total is
        // counted before the page is fetched, and both go into the Grid.
        JSONObject params = reqObj.optJSONObject("params");
        if (params == null) {
            logger.warn("Invalid request, params is null");
            return CommonResponses.MISSING_PARAMS_RESPONSE;
        }

        QueryData qd = JsonUtils.fromJson(params.toString(), QueryData.class);
        if (StringUtil.isEmpty(qd.getSortName())) {
            qd.setSortName("scheduleId");
            qd.setSortOrder("asc");
        }
        Grid grid = new Grid(qd);
        grid.initSearch(qd.getSearchKey(), new String[]{"scheduleName"});
        // These are the Grid-based count and getList overloads, not the filter-list versions
        // defined above.
        long total = count(grid);
        grid.setTotalRows(total);
        List<Schedule> source = getList(grid);
        grid.setData(source);
        return new OperationResponse(ResErrorCode.SUCCESS, grid);
    }

    @Override
    public OperationResponse getScheduleTypeList(ControlType controlType, JSONObject reqObj) {
        // Lists the name of every TaskType constant, in declaration order, under the "data" key.
        List<String> list = new ArrayList<String>();
        TaskType[] taskTypes = TaskType.values();
        if (null != taskTypes && taskTypes.length > 0) {
            for (TaskType taskType : taskTypes) {
                list.add(taskType.name());
            }
        }
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data", list);

        return new OperationResponse(ResErrorCode.SUCCESS, data);
    }

    @Override
    public OperationResponse modifyLogEmailSchedule(LogSetting logSetting) {
        if (logSetting == null) {
            return CommonResponses.MISSING_PARAMS_RESPONSE;
        }

        String site = logSetting.getSite();
        synchronized (LockRegistry.getLock(site)) {
            LogEmailSchedule schedule = findOrCreateLogEmailSchedule(site);
            // Turning auto mail off only clears the flag; the stored time is kept, so
            // refreshSchedule sees the same cron and just cancels the task.
            if (logSetting.getAutoMailEnable()) {
                schedule.setEnable(true);
                String timeMode = logSetting.getTimeMode();
                if (timeMode.equals(LogEmailScheduleType.FIXATION.getMode())) {
                    ScheduleTime scheduleTime = new ScheduleTime();
                    scheduleTime.setTimingType(TimingType.Daily);
                    scheduleTime.setStartTime(new HMS(logSetting.getFixationTimeH(), logSetting.getFixationTimeM(), 0));
                    schedule.setScheduleTime(scheduleTime);
                } else if (timeMode.equals(LogEmailScheduleType.PERIOD.getMode())) {
                    ScheduleTime scheduleTime = new ScheduleTime();
                    scheduleTime.setTimingType(TimingType.Hourly);
                    scheduleTime.setHour(logSetting.getPeriodTime());
                    Calendar calendar = Calendar.getInstance();
                    scheduleTime.setStartTime(new HMS(calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
                    schedule.setScheduleTime(scheduleTime);
                }
            } else {
                schedule.setEnable(false);
            }
            return refreshSchedule(schedule);
        }
    }

    /**
     * Saves a new default straight away (name and type equal to LogEmail, daily at midnight, with
     * cron and next execution set) so that refreshSchedule's findOne finds a stored row.
     */
    private LogEmailSchedule findOrCreateLogEmailSchedule(String site) {
        LogEmailSchedule schedule = (LogEmailSchedule)scheduleRepo.
                findByScheduleTypeAndSite(LOG_EMAIL_SCHEDULE_TYPE, site);
        if (schedule == null) {
            schedule = new LogEmailSchedule();
            schedule.setScheduleType(LOG_EMAIL_SCHEDULE_TYPE);
            schedule.setScheduleName(LOG_EMAIL_SCHEDULE_TYPE);
            schedule.setSite(site);
            ScheduleTime scheduleTime = new ScheduleTime();
            scheduleTime.setTimingType(TimingType.Daily);
            scheduleTime.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(scheduleTime);
            schedule.setScheduleCron(NextExecuteCalculator.calculateCron(scheduleTime));
            schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(scheduleTime));
            schedule = (LogEmailSchedule)scheduleRepo.save(schedule);
        }
        return schedule;
    }

    /**
     * A weekly timing passes when at least one day flag is set; every other timing type passes
     * unchecked. Example: weekly with all seven flags false gives NO_WEEKDAY_SELECTED. The timing
     * type must be set, since equals is called on it.
     */
    private OperationResponse validateWeekdays(Schedule schedule) {
        boolean isSelected = false;
        ScheduleTime st = schedule.getScheduleTime();
        if (st.getTimingType().equals(TimingType.Weekly)) {
            if (st.isMon()) {
                isSelected = true;
            }
            if (st.isTues()) {
                isSelected = true;
            }
            if (st.isWen()) {
                isSelected = true;
            }
            if (st.isThurs()) {
                isSelected = true;
            }
            if (st.isFri()) {
                isSelected = true;
            }
            if (st.isSat()) {
                isSelected = true;
            }
            if (st.isSun()) {
                isSelected = true;
            }
        } else {
            isSelected = true;
        }

        if (isSelected) {
            return CommonResponses.SUCCESS_RESPONSE;
        }
        return new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
    }

    /**
     * Hourly and daily timings are always accepted, and weekly ones need at least one day. Monthly
     * needs a day of month from 1 to 31. Yearly also needs a month from 1 to 12, with day and
     * month checked separately. Any other timing type is reported as an invalid parameter.
     */
    private OperationResponse validateScheduleTime(ScheduleTime st) {
        TimingType type = st.getTimingType();

        switch (type) {
            case Hourly:
                return CommonResponses.SUCCESS_RESPONSE;
            case Daily:
                return CommonResponses.SUCCESS_RESPONSE;
            case Weekly:
                boolean isSelected = false;
                if (st.isMon()) {
                    isSelected = true;
                }
                if (st.isTues()) {
                    isSelected = true;
                }

                if (st.isWen()) {
                    isSelected = true;
                }

                if (st.isThurs()) {
                    isSelected = true;
                }

                if (st.isFri()) {
                    isSelected = true;
                }

                if (st.isSat()) {
                    isSelected = true;
                }

                if (st.isSun()) {
                    isSelected = true;
                }
                if (isSelected) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.NO_WEEKDAY_SELECTED);
            case Monthly:
                if (st.getDayOfMonth() > 0 && st.getDayOfMonth() < 32) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.INVALID_DAY_OF_MONTH);
            case Yearly:
                if (st.getDayOfMonth() > 0 && st.getDayOfMonth() < 32 && st.getMonthOfYear() > 0 && st.getMonthOfYear() < 13) {
                    return CommonResponses.SUCCESS_RESPONSE;
                }
                return new OperationResponse(ResErrorCode.INVALID_DATE_OF_YEAR);
            default:
                return new OperationResponse(ResErrorCode.INVALID_PARAMETER);
        }
    }

    /**
     * Looks up the reboot schedule for the thread's site. If none exists, it saves a disabled
     * daily midnight default, so later calls return that same row. No task is started here,
     * because the default is disabled.
     */
    private Schedule getOrCreateRebootSchedule() {
        String site = SiteHolder.getThreadSite();
        Schedule schedule = scheduleRepo.findByScheduleTypeAndSite(TaskType.Reboot.name(), site);
        if (schedule == null) {
            schedule = new RebootSchedule();
            schedule.setSite(site);
            schedule.setEnable(false);
            ScheduleTime st = new ScheduleTime();
            st.setTimingType(TimingType.Daily);
            st.setStartTime(new HMS(0, 0, 0));
            schedule.setScheduleTime(st);
            schedule.setScheduleType(TaskType.Reboot.name());
            schedule.setScheduleCron(NextExecuteCalculator.calculateCron(st));
            schedule.setNextExecute(NextExecuteCalculator.calculateNextExecute(schedule.getScheduleTime()));
            schedule = scheduleRepo.save(schedule);
        }
        return schedule;
    }
}
