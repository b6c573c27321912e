/*
 * Updates the stored portal setting under key "portal": its auth duration is recomputed, an empty
 * title or terms of use get default text, and the setting is saved. When no setting is stored,
 * nothing happens. init must run first to fill the repository from the web application context.
 */
package com.elranex.eap.monitor.compatibility.upgrade.settings;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalSettingMigration extends UpgradeTask {
    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            portalSettingRepository = (PortalSettingRepository) ctx.getBean(
                "portalSettingRepository"
            );
        } else {
            logger.info("web application context is null");
        }
    }


    public PortalSettingMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        PortalSetting setting = portalSettingRepository.findOne("portal");

        if (setting != null) {
            // The duration comes from SettingObjectCoverter.getAuthDuration applied to the setting
            // as loaded.
            setting.setAuthDuration(SettingObjectCoverter.getAuthDuration(setting));

            // Only values StringUtil.isEmpty reports as empty are filled; a title or terms text
            // that is already set is kept.
            if (StringUtil.isEmpty(setting.getPortalTitle())) {
                setting.setPortalTitle("Welcome");
            }

            if (StringUtil.isEmpty(setting.getPortalUseTerm())) {
                setting.setPortalUseTerm("By using it, you are agreeing to these Terms of Use.");
            }

            portalSettingRepository.save(setting);
        }
    }

    private PortalSettingRepository portalSettingRepository;
    private static final Logger logger = LoggerFactory.getLogger(PortalSettingMigration.class);
}
