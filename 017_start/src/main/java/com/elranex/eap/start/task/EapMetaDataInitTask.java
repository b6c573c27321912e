/*
 * Runs once the Spring web context is up, and prepares data before background work starts. It
 * seeds the database through dataInitService when needInit says so, recording the outcome in the
 * isFirstStartup system property. It then checks through dbCompatibleService that the stored data
 * fits this controller, and installs compatibility changes if it does. After that it records the
 * controller start time, starts the task manager and, on non-software deployments, the monitor.
 * Any failure is reported to the launcher and gives 0; success gives 1.
 */
package com.elranex.eap.start.task;

import com.elranex.eap.domain.system.OperationRecord;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.task.service.TaskManager;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.service.DataInitService;
import com.elranex.eap.start.service2.MonitorService;
import com.elranex.eap.task.AbstractTask;
import com.elranex.eap.task.TaskContext;
import com.elranex.eap.util.DeploymentMode;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class EapMetaDataInitTask extends AbstractTask {
    private static final Logger logger = LoggerFactory.getLogger(EapMetaDataInitTask.class);

    @Override
    public int execute(TaskContext context) {
        logger.debug("Time of start EapMetaDataInitTask is {}.", System.currentTimeMillis());
        logger.debug("EapMetaDataInitTask started");
        // Null here means the web context is not available, and the task fails.
        WebApplicationContext springContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != springContext) {
            DataInitService dataInitService = (DataInitService) springContext.getBean("dataInitService");
            if (null != dataInitService && dataInitService.needInit()) {
                logger.debug("Controller is first startup");
                // Set before init runs, so code that reads the property during init already sees
                // true.
                System.setProperty("isFirstStartup", "true");

                int ret = dataInitService.init();
                // Only a negative result counts as failure; DataInitServiceImpl.init returns -1 or
                // 0.
                if (ret < 0) {
                    LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR,
                            "Failed to init, please reinstall the software.");
                    return 0;
                }
            } else {
                // Also reached when the bean lookup gives null, which is then treated as not a
                // first start.
                System.setProperty("isFirstStartup", "false");
            }

            DbCompatibleServiceI dbCompatibleService
                    = (DbCompatibleServiceI) springContext.getBean("dbCompatibleService");
            if (dbCompatibleService != null) {
                // Checked on every start, including the first, after any seeding.
                boolean isCompatible = dbCompatibleService.isDbCompatibleWithController();
                if (!isCompatible) {
                    logger.error("Data in db is not compatible with Omada Controller, "
                            + "please reinstall the software without keeping data in db.");
                    LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR,
                            "Data in db is not compatible with Omada Controller, "
                                    + "please reinstall the software without keeping data in db.");
                    return 0;
                } else {
                    dbCompatibleService.installCompatible();
                }
            }

            // The start time is recorded before the task manager starts.
            OperationRecord.controllerStartTime = System.currentTimeMillis();

            //start task
            TaskManager taskManager = (TaskManager) springContext.getBean("taskManager");
            if (taskManager != null) {
                taskManager.start();
            }

            logger.debug("Time of start EapMetaDataInitTask is {}.", System.currentTimeMillis());
            if (!DeploymentMode.isSoftware()) {
                MonitorService.startMonitor();
            }

        } else {
            logger.error("Failed to get WebApplicationContext, EapMetaDataInitTask execute failed!");
            LaunchInfoReporter.report(LaunchInfoBean.InfoType.ERROR, "Failed to init, "
                    + "please restart the software.");
            return 0;
        }

        return 1;
    }
}
