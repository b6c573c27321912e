/*
 * Replaces all schedules with those from a backup JSON array. restore first deletes every existing
 * schedule, then reads each element as a map and converts it by its scheduleType into a reboot,
 * auto backup or log email schedule. The thread's site is set before each schedule is added.
 * prepareAutoBackup adjusts auto backup schedules for the controller type and can set the static
 * RestoreServiceImpl.autoBackupReset flag. init must run first.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.scheduler.AutoBackupSchedule;
import com.elranex.eap.domain.scheduler.LogEmailSchedule;
import com.elranex.eap.domain.scheduler.RebootSchedule;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.impl.RestoreServiceImpl;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.task.service.ScheduleServiceI;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(ScheduleRestoreV302.class);
    private ScheduleServiceI scheduleService;

    @Override
    protected void init() {
        this.scheduleService = (ScheduleServiceI) WebApplicationContextHolder.getWebApplicationContext().getBean("scheduleService");
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("ScheduleRestoreV302...");
        JsonParser jp = (JsonParser) parser;
        // Deletion comes before reading, so an empty array leaves no schedules at all.
        scheduleService.deletAllSchedules();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            @SuppressWarnings("unchecked")
            Map<String, Object> schedule = (Map<String, Object>) jp.readValueAs(Map.class);
            String scheduleType = (String) schedule.get("scheduleType");
            // Each type sets the thread site before addSchedule. Reboot and log email schedules
            // use their own site; auto backup always uses "Default". Unknown types are logged and
            // skipped.
            switch (scheduleType) {
                case "Reboot":
                    RebootSchedule rebootSchedule = JsonUtils.convertValue(schedule, RebootSchedule.class);
                    if (null != rebootSchedule) {
                        SiteHolder.setThreadSite(rebootSchedule.getSite());
                        scheduleService.addSchedule(rebootSchedule);
                    }
                    break;
                case "AutoBackup":
                    AutoBackupSchedule autoBackupSchedule = JsonUtils.convertValue(schedule, AutoBackupSchedule.class);
                    if (null != autoBackupSchedule) {
                        prepareAutoBackup(autoBackupSchedule);
                        SiteHolder.setThreadSite("Default");
                        scheduleService.addSchedule(autoBackupSchedule);
                    }
                    break;
                case "LogEmail":
                    LogEmailSchedule logEmailSchedule = JsonUtils.convertValue(schedule, LogEmailSchedule.class);
                    if (null != logEmailSchedule) {
                        SiteHolder.setThreadSite(logEmailSchedule.getSite());
                        scheduleService.addSchedule(logEmailSchedule);
                    }
                    break;
                default:
                    logger.warn("Restoring schedule, unknown type {}", scheduleType);
                    break;
            }
        }
    }

    /**
     * An enabled schedule sets the static autoBackupReset flag. Other controllers get the fixed
     * path "/data/autobackup". Software controllers get their path cleared and the schedule
     * disabled, and a retention of 0 becomes -1.
     */
    private void prepareAutoBackup(AutoBackupSchedule autoBackupSchedule) {
        if (autoBackupSchedule.isEnable()) {
            RestoreServiceImpl.autoBackupReset = true;
        }
        if (!CommonUtils.isSoftwareController()) {
            autoBackupSchedule.setSavingPath("/data/autobackup");
        } else {
            if (0 == autoBackupSchedule.getRetention()) {
                autoBackupSchedule.setRetention(-1);
            }
            autoBackupSchedule.setSavingPath(null);
            autoBackupSchedule.setEnable(false);
        }
    }
}
