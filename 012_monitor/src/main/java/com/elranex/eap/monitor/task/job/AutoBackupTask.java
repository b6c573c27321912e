/*
 * Runs the automatic backup on a schedule. init looks up the backup service in the web application
 * context, which is held statically, and run hands each firing to that service.
 */
package com.elranex.eap.monitor.task.job;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.backup.AutoBackupService;
import com.elranex.eap.monitor.task.ScheduleTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 自动备份
 */
public class AutoBackupTask extends ScheduleTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(AutoBackupTask.class);

    private AutoBackupService backupService;

    public AutoBackupTask(Schedule schedule) {
        super(schedule);
    }

    @Override
    public void init() {
        WebApplicationContext ctx = com.elranex.eap.util.spring.WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            // The bean is fetched by type, so the context must hold exactly one AutoBackupService
            // bean.
            this.backupService = ctx.getBean(AutoBackupService.class);
        } else {
            LOGGER.warn("Web application context is null");
        }
    }

    @Override
    public void run() {
        LOGGER.debug("Auto backup task starting");
        // This depends on init having run first and found the service.
        this.backupService.runAutoBackup();
    }

}
