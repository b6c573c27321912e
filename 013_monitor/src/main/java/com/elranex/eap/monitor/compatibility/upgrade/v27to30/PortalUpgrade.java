/*
 * Updates the portal settings stored under the key "portal". A background or logo path exactly
 * equal to the old /css/images default is replaced by its /theme/img/portal counterpart. Every
 * setting in the list is saved, whether it changed or not. The repository is fetched by bean name
 * in init, so execute depends on init having run first.
 */
package com.elranex.eap.monitor.compatibility.upgrade.v27to30;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * @ClassName PortalUpgrade
 */
public class PortalUpgrade extends UpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(PortalUpgrade.class);

    /**
     * Package-private and null until init assigns it.
     */
    PortalSettingRepository portalSettingRepository;

    public PortalUpgrade(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        log.info("Upgrade portal setting from 2.7.0 to 3.0.0");

        List<PortalSetting> settingList= portalSettingRepository.findByKey("portal");

        // An empty or null result means there are no portal settings, so nothing is saved.
        if (CollectionUtils.isEmpty(settingList)) {
            return;
        }

        for (PortalSetting portalSetting : settingList) {

            String backgroundPath = portalSetting.getBackgroundPath();
            String logoPath = portalSetting.getLogoPath();

            // Only an exact match is rewritten. Null, custom or already-updated paths are kept as
            // they are.
            if (backgroundPath != null && backgroundPath.equals("/css/images/background.jpg")) {
                //css/images/background.jpg
                portalSetting.setBackgroundPath("/theme/img/portal/background.jpg");
            }

            if (logoPath != null && logoPath.equals("/css/images/portalLogo_picture@2x.png")) {
                //css/images/portalLogo_picture@2x.png
                portalSetting.setLogoPath("/theme/img/portal/portalLogo_picture@2x.png");
            }

            // Save is called even when neither path changed.
            portalSettingRepository.save(portalSetting);

        }

    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        portalSettingRepository = (PortalSettingRepository)applicationContext.getBean("portalSettingRepository");
    }

}
