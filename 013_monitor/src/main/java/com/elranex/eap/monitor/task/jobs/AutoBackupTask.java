/*
 * Runs the automatic backup as a scheduled job. prepare fetches AutoBackupService by type from the
 * web application context and keeps it in a field, and run hands the work to its runAutoBackup.
 * prepare must come before run, because run uses that field; if no context exists, prepare only
 * logs a warning.
 */
package com.elranex.eap.monitor.task.jobs;

import com.elranex.eap.domain.scheduler.Schedule;
import com.elranex.eap.monitor.backup.AutoBackupService;
import com.elranex.eap.monitor.task.ScheduleTask2;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class AutoBackupTask extends ScheduleTask2 {
	private AutoBackupService backupService;

	private static final Logger logger = LoggerFactory.getLogger(AutoBackupTask.class);

	public AutoBackupTask(Schedule schedule) {
		super(schedule);
	}

	@Override
	public void prepare() {
		WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
		if (null != ctx) {
			backupService = ctx.getBean(AutoBackupService.class);
		} else {
			logger.warn("Web application context is null");
		}
	}

	@Override
	public void run() {
		logger.debug("Auto backup task starting");
		backupService.runAutoBackup();
	}

}
