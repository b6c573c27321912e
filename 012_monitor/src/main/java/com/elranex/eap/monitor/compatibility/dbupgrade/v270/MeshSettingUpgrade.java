/*
 * Migration step that gives every site a mesh setting under the key "mesh" when the site has none
 * yet. execute walks all sites from the site repository, and ensureMeshSetting checks and creates
 * the setting for each site name. Sites that already have one are left alone, so running the step
 * again adds nothing. Both repositories are looked up by bean name in init, which must run before
 * execute.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Create a default mesh setting for sites that have none
 */
public class MeshSettingUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(MeshSettingUpgrade.class);

    private MeshSettingRepository meshSettingRepository;
    private SiteRepository siteRepository;

    public MeshSettingUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        log.info("Upgrade db from 2.6.0 to 2.7.0");

        // Sites are matched to settings by site name only, so the lookup and the new record both
        // use getSiteName.
        List<Site> sites = siteRepository.findAll();
        for (Site site : sites) {
            ensureMeshSetting(site.getSiteName());
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        this.meshSettingRepository = (MeshSettingRepository) context.getBean("meshSettingRepository");
        this.siteRepository = (SiteRepository) context.getBean("siteRepository");
    }

    /**
     * A created setting has mesh enabled, auto failover disabled, default gateway flag 0 and an
     * empty gateway string. It is stored under the same key and site pair that the existence check
     * queries.
     */
    private void ensureMeshSetting(String siteName) {
        if (meshSettingRepository.findByKeyAndSite("mesh", siteName) == null) {
            MeshSetting setting = new MeshSetting();
            setting.setKey("mesh");
            setting.setMeshEnable(true);
            setting.setAutoFailoverEnable(false);
            setting.setDefGatewayEnable(0);
            setting.setGateway("");
            setting.setSite(siteName);
            meshSettingRepository.save(setting);
        }
    }

}
