/*
 * Migration step that gives every site a roaming setting under the key "roaming" when none exists.
 * execute lists all sites, and ensureRoamingSetting checks and creates the setting for each site
 * name. Existing settings are never modified, so repeated runs add nothing. init resolves both
 * repositories by type and must run before execute.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class RoamingSettingUpgrade extends BaseMigration {

    private static final Logger log = LoggerFactory.getLogger(RoamingSettingUpgrade.class);

    private SiteRepository siteRepository;
    private IRoamingSettingRepository roamingSettingRepository;

    public RoamingSettingUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        log.info("Upgrade roaming from 2.6.0 to {}", "2.7.0");

        // List the site,if a site hasn't roamingSettings document, create a default roamingSettings.
        List<Site> sites = siteRepository.findAll();
        for (Site site : sites) {
            ensureRoamingSetting(site.getSiteName());
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // Both beans are fetched by type, so exactly one bean of each type must be in the context,
        // or getBean throws.
        roamingSettingRepository = context.getBean(IRoamingSettingRepository.class);
        siteRepository = context.getBean(SiteRepository.class);
    }


    /**
     * A created setting has fast roaming, dual-band 11k report and forced disassociation all set
     * to 0. It is bound to the site by name, the same key and site pair the existence check
     * queries, so a second call for that site finds it and does nothing.
     */
    private void ensureRoamingSetting(String siteName) {
        if (null == roamingSettingRepository.findByKeyAndSite("roaming", siteName)) {
            RoamingSetting roamingSetting = new RoamingSetting();
            roamingSetting.setKey("roaming");
            roamingSetting.setFastRoaming(0);
            roamingSetting.setDualBand11kReport(0);
            roamingSetting.setForceDisassociation(0);
            roamingSetting.setSite(siteName);

            roamingSettingRepository.save(roamingSetting);
        }
    }

}
