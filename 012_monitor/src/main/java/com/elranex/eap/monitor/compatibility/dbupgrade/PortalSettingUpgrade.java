/*
 * Updates every portal setting stored under the key "portal". Entries without a site are logged
 * and skipped. Each remaining entry's site is set as the thread's site before the converter and
 * service calls. When SettingObjectCoverter maps the entry's auth type to 0, the daily limit is
 * turned off and the auth duration is recomputed from the entry. Every processed entry then gets
 * HTTPS redirect enabled, is passed to setExPortalFreeAuthPolicy, and is saved on its own.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.monitor.globalsetting.service.impl.PortalSettingService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalSettingUpgrade extends BaseMigration {
    private static final Logger log =
            LoggerFactory.getLogger(PortalSettingUpgrade.class);
    /**
     * Both fields stay unset until init fills them from the application context, and execute uses
     * them without checks.
     */
    PortalSettingRepository portalSettingRepository;
    PortalSettingService portalSettingService;

    public PortalSettingUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        log.info("Upgrade db from 2.5.4 to 2.6.0");
        for (PortalSetting portalSetting : portalSettingRepository.findByKey("portal")) {
            // A null site would leave nothing to bind to the thread, so the entry is skipped with
            // a warning and left unsaved.
            if (null == portalSetting.getSite()) {
                log.warn("site of portalSetting({}) is null.", portalSetting.getPageName());
                continue;
            }
            // The site is reset on each iteration, so the converter and service calls below run
            // with the site of the entry being processed.
            SiteHolder.setThreadSite(portalSetting.getSite());
            // Both changes apply only when the converter returns 0 for the stored auth type. For
            // other results, the daily limit and auth duration are kept as stored.
            if (0 == SettingObjectCoverter.getAuthType(portalSetting.getAuthType())) {
                portalSetting.setDailyLimitEnable(false);
                portalSetting.setAuthDuration(SettingObjectCoverter.getAuthDuration(portalSetting));
            }
            // HTTPS redirect is turned on for every entry that has a site, whatever its auth type.
            portalSetting.setHttpsRedirectEnable(true);
            portalSettingService.setExPortalFreeAuthPolicy(portalSetting);
            // Entries are saved one at a time. If a later entry fails, the earlier ones are
            // already written.
            portalSettingRepository.save(portalSetting);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        portalSettingRepository = (PortalSettingRepository) applicationContext.getBean("portalSettingRepository");
        portalSettingService = (PortalSettingService) applicationContext.getBean("portalSettingService");
    }
}
