/*
 * Initialises controller data in a fixed order: first-start seeding, a check that stored data fits
 * this controller, a database upgrade, then runtime data and scheduled tasks. Each step must
 * succeed before the next one runs. Any failure is reported to the launch window and gives 0, and
 * any thrown exception is caught, logged and reported the same way. The isFirstStartup system
 * property is set to true or false on every path that passes the first-start check.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.domain.system.OperationRecord;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.task.service.TaskManager;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.start.service.StartupService;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.LaunchInfoNotifier;
import com.elranex.eap.util.PlatformUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 数据初始化
 *
 */
public class EapMetaDataInitTask extends com.elranex.eap.task.AbstractTask {

    private static final Logger log = LoggerFactory.getLogger(EapMetaDataInitTask.class);

    @Override
    public int execute(TaskContext taskContext) {
        log.debug("EapMetaDataInitTask started");
        try {
            WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
            StartupService dataInitService = (StartupService) context.getBean("dataInitService");
            if (dataInitService.isFirstStartUp()) {
                log.debug("Controller is first startup");
                // The property is set before initData runs, so it reads true even if seeding then
                // fails.
                System.setProperty("isFirstStartup", "true");
                int size = dataInitService.initData();
                // A negative count from initData means failure; zero or more counts as success.
                if (size < 0) {
                    LaunchInfoNotifier.report(InfoType.ERROR, "Failed to init, please reinstall the software.");
                    return 0;
                }
            } else {
                System.setProperty("isFirstStartup", "false");
            }
            DbCompatibleServiceI dbCompatibleService = (DbCompatibleServiceI) context.getBean("dbCompatibleService");
            // The compatibility check runs on first start too, right after seeding.
            if (!dbCompatibleService.isDbCompatibleWithController()) {
                log.error("Data in db is not compatible with Omada Controller, please reinstall the software without keeping data in db.");
                LaunchInfoNotifier.report(InfoType.ERROR, "Data in db is not compatible with Omada Controller,"
                    + " please reinstall the software without keeping data in db.");
                return 0;
            }

            int upgradeDbSize = dbCompatibleService.installCompatible();
            // Same sign rule as initData: only a negative size is a failure.
            if (upgradeDbSize < 0) {
                log.error("Failed to upgrade db");
                LaunchInfoNotifier.report(InfoType.ERROR, "Failed to upgrade db.");
                return 0;
            }

            // The start time is stamped only after the database is ready, just before runtime data
            // and tasks start.
            OperationRecord.controllerStartTime = System.currentTimeMillis();
            dataInitService.initRunTimeData();
            TaskManager taskManager = (TaskManager) context.getBean("taskManager");
            // A missing task manager only skips starting tasks; init still succeeds.
            if (null != taskManager) {
                taskManager.startTasks();
            }
            log.debug("End start EapMetaDataInitTask");
            // Hardware controllers get an extra step once data init is done.
            if (!PlatformUtil.isSoftwareController()) {
                com.elranex.eap.start.server.HardwareStartUp.afterDataInit();
            }
            return 1;
        } catch (Exception ex) {
            log.error(ex.toString(), ex);
            LaunchInfoNotifier.report(InfoType.ERROR, "Failed to init, please restart the software.");
            return 0;
        }
    }
}
