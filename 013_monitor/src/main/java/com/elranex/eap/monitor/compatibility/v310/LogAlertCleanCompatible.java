/*
 * Empties the log and alert collections as an upgrade step. init fetches the logRepository and
 * alertRepository beans by name, and execute calls deleteAll on each, logs first and then alerts.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.AlertRepository;
import com.elranex.eap.monitor.monitor.repo.LogRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class LogAlertCleanCompatible extends UpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(LogAlertCleanCompatible.class);
    private LogRepository logRepository;
    private AlertRepository alertRepository;

    public LogAlertCleanCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        ApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        logRepository = (LogRepository) ctx.getBean("logRepository");
        alertRepository = (AlertRepository) ctx.getBean("alertRepository");
    }

    @Override
    public void execute() {
        log.info("Remove all logs and alerts and update omadaLog repo to V3.1 ...");

        // Nothing is kept or migrated: after these two calls every stored log and alert is gone,
        // and if the first call fails the second does not run.
        logRepository.deleteAll();
        alertRepository.deleteAll();
    }
}
