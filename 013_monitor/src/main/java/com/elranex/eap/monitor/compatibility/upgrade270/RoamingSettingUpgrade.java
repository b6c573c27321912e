package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class RoamingSettingUpgrade extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(RoamingSettingUpgrade.class);
    private SiteRepository siteRepository;
    private IRoamingSettingRepository roamingSettingRepository;

    public RoamingSettingUpgrade(CompatContext compatContext) {
        super(compatContext);
    }


    @Override
    public void execute() {
        logger.info("Upgrade roaming from {} to {}", "2.6.1", "2.7.0");
        // With no sites the loop does nothing and no setting is created.
        List<Site> sites = siteRepository.findAll();
        for (Site site : sites) {
            createRoamingSetting(site.getSiteName());
        }


    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // Both beans are fetched by type. execute reads both fields, so init has to run before it.
        roamingSettingRepository = context.getBean(IRoamingSettingRepository.class);
        siteRepository = context.getBean(SiteRepository.class);
    }


    private void createRoamingSetting(String site) {
        RoamingSetting roamingSetting = roamingSettingRepository.findByKeyAndSite("roaming", site);
        // The new document sets fast roaming, the dual-band 11k report and forced disassociation
        // all to 0. The site name links it to its site.
        if (null == roamingSetting) {
            RoamingSetting settings = new RoamingSetting();
            settings.setKey("roaming");
            settings.setFastRoaming(0);
            settings.setDualBand11kReport(0);
            settings.setForceDisassociation(0);
            settings.setSite(site);
            roamingSettingRepository.save(settings);
        }
    }

}
