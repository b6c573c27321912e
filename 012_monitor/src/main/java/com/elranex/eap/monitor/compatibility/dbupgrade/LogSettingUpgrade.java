/*
 * In Install mode, rewrites each log setting stored under the key "log" using the values from its
 * compServer, compToAddress and compPassword methods, then saves it. The repository is taken from
 * the application context in init, which must run first.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.LogSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class LogSettingUpgrade extends BaseMigration {

    private final static Logger log = LoggerFactory.getLogger(LogSettingUpgrade.class);
    LogSettingRepository logSettingRepository;

    public LogSettingUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        if (getMode().equals(RunMode.Install)) {
            log.info("Upgrade db from 2.5.4 to 2.6.0");
            List<LogSetting> logSettingList = logSettingRepository.findByKey("log");
            // A null list is logged as an error and ends the upgrade. An empty list simply loops
            // zero times.
            if (logSettingList == null) {
                log.error("There is no log setting found.");
                return;
            }
            for (LogSetting setting : logSettingList) {
                setting.setServer(setting.compServer());
                setting.setToAddress(setting.compToAddress());
                setting.setPassword(setting.compPassword());
                // Each setting is saved on its own, after all three of its fields have been
                // replaced.
                logSettingRepository.save(setting);
            }
        }
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        logSettingRepository = (LogSettingRepository) ac.getBean("logSettingRepository");
    }
}
