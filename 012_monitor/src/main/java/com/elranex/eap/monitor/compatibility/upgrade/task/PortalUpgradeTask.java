/*
 * Points the default portal background and logo at their new theme paths for every PortalSetting
 * with key "portal". The repository is fetched by bean name in init, so execute depends on init
 * having run.
 */
package com.elranex.eap.monitor.compatibility.upgrade.task;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalUpgradeTask extends BaseMigration {

    private static final Logger logger = LoggerFactory.getLogger(PortalUpgradeTask.class);

    PortalSettingRepository portalSettingRepository;

    public PortalUpgradeTask(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        logger.info("Upgrade db from 2.7.0 to 3.0.0");
        List<PortalSetting> portalSettings = portalSettingRepository.findByKey("portal");
        if (CollectionUtils.isEmpty(portalSettings)) {
            // With no portal settings there is nothing to rewrite.
            return;
        }
        for (PortalSetting portalSetting : portalSettings) {
            String backgroundPath = portalSetting.getBackgroundPath();
            String logoPath = portalSetting.getLogoPath();
            // Only the exact old default path is rewritten; a null or custom background path is
            // kept, and the same rule holds for the logo below.
            if (backgroundPath != null && backgroundPath.equals("/css/images/background.jpg")) {

                portalSetting.setBackgroundPath("/theme/img/portal/background.jpg");
            }
            if (logoPath != null && logoPath.equals("/css/images/portalLogo_picture@2x.png")) {

                portalSetting.setLogoPath("/theme/img/portal/portalLogo_picture@2x.png");
            }
            // Every matched setting is saved, whether or not either path changed.
            portalSettingRepository.save(portalSetting);
        }
    }

    @Override
    protected void init() {
        portalSettingRepository = (PortalSettingRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("portalSettingRepository");
    }
}
