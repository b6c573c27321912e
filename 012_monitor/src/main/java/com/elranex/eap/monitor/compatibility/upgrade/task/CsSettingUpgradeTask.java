/*
 * Fills in a missing controller name on the single CSSetting record with id "cs", using the
 * default name from CSSettingService. The repository and service are looked up from the web
 * application context in init.
 */
package com.elranex.eap.monitor.compatibility.upgrade.task;

import com.elranex.eap.domain.system.CSSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.user.repo.CSSettingRepository;
import com.elranex.eap.user.service.CSSettingService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * CsSetting的controllerName为空时初始化为默认名称
 */
public class CsSettingUpgradeTask extends BaseMigration {

    private static final Logger logger = LoggerFactory.getLogger(CsSettingUpgradeTask.class);
    private CSSettingRepository csSettingRepository;
    private final String csSettingId = "cs";
    private CSSettingService csSettingService;

    public CsSettingUpgradeTask(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        csSettingRepository = context.getBean(CSSettingRepository.class);
        csSettingService = (CSSettingService) context.getBean("csSettingService");
    }

    @Override
    public void execute() {
        CSSetting csSetting = csSettingRepository.findOne(csSettingId);
        // With no record there is nothing to do. A record that already has a name is left as it
        // is, so running the task again changes nothing once a name is stored.
        if (csSetting != null) {
            if (StringUtil.isEmpty(csSetting.getControllerName())) {
                String defaultControllerName = csSettingService.getDefaultControllerName();
                logger.debug("Init ControllerName to {}", defaultControllerName);
                csSetting.setControllerName(defaultControllerName);
                // Saved only when the name was actually set.
                csSettingRepository.save(csSetting);
            }
        }
    }
}
