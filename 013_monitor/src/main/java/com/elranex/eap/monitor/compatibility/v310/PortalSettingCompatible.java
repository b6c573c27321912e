/*
 * Fills in RADIUS fields on every stored portal setting and, during an install, copies values from
 * the plain getters into their matching fields. init fetches portalSettingRepository by bean name.
 * execute loads the settings under key "portal" and saves each one separately after changing it,
 * so if an error occurs part way, the earlier settings are already written.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.domain.globalsetting.bean.RadiusAccountingSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalSettingCompatible extends UpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(PortalSettingCompatible.class);
    private PortalSettingRepository portalSettingRepository;

    public PortalSettingCompatible(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        log.info("Upgrade portal setting to v3.1");
        List<PortalSetting> portalSettingList = portalSettingRepository.findByKey("portal");
        if (CollectionUtils.isEmpty(portalSettingList)) {
            return;
        }

        for (PortalSetting portalSetting : portalSettingList) {
            // add new fields to the old data
            if (portalSetting.getAuthType().equals("External RADIUS Server")) {
                portalSetting.setRadiusAuthMode(0);
                portalSetting.setRadiusNasId("TP-Link");
                portalSetting.setRadiusAcctSetting(new RadiusAccountingSetting());
            }

            // Applies only when the context equals CompatContext.Install. The password, the RADIUS
            // server IP and the external portal URL, server and redirect URL are each set from
            // their plain getter.
            if (getCompatContext().equals(CompatContext.Install)) {
                portalSetting.setPassword(portalSetting.getPlainPassword());

                portalSetting.setRadiusServerIp(portalSetting.getPlainRadiusServerIp());
                portalSetting.setExternalPortalUrl(portalSetting.getPlainExternalPortalUrl());
                portalSetting.setExternalPortalServer(portalSetting.getPlainExternalPortalServer());
                portalSetting.setRedirectUrl(portalSetting.getPlainRedirectUrl());
            }
            portalSettingRepository.save(portalSetting);
        }
    }

    @Override
    protected void init() {
        portalSettingRepository = (PortalSettingRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("portalSettingRepository");
    }
}
