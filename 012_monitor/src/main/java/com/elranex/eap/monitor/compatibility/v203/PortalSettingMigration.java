/*
 * Updates the single portal setting stored under id "portal": recomputes its auth duration, fills
 * an empty title and terms-of-use text with fixed defaults, and saves it. init, run from the
 * BaseMigration constructor, fetches the repository bean that execute uses.
 */
package com.elranex.eap.monitor.compatibility.v203;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalSettingMigration extends BaseMigration{

    /**
     * Set in init, before field initializers run, so it must stay without an initializer.
     */
    private PortalSettingRepository portalSettingRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public PortalSettingMigration(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        // No record with that id means nothing is written.
        PortalSetting portalSetting = portalSettingRepository.findOne("portal");
        if(null != portalSetting) {
            // The duration is derived from the loaded setting before the defaults below change it.
            portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
            //补充title默认值
            if(StringUtil.isEmpty(portalSetting.getPortalTitle())) {
                portalSetting.setPortalTitle("Welcome");
            }
            //补充条款默认值
            if(StringUtil.isEmpty(portalSetting.getPortalUseTerm())) {
                portalSetting.setPortalUseTerm("By using it, you are agreeing to these Terms of Use.");
            }
            // One save covers all three changes, even when no default was applied.
            portalSettingRepository.save(portalSetting);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if(null != context) {
            portalSettingRepository = (PortalSettingRepository)context.getBean("portalSettingRepository");
        }else {
            logger.info("web application context is null");
        }
    }
}
