package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.mesh.document.MeshSetting;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.mesh.repo.MeshSettingRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class MeshSettingUpgrade extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(MeshSettingUpgrade.class);
    private MeshSettingRepository meshSettingRepository;
    private SiteRepository siteRepository;

    public MeshSettingUpgrade(CompatContext compatContext) {
        super(compatContext);
    }


    @Override
    public void execute() {
        logger.info("Upgrade db from {} to {}", "2.6.1", "2.7.0");
        // With no sites the loop does nothing and no setting is created.
        List<Site> sites = siteRepository.findAll();
        for (Site site : sites) {
            createMeshSetting(site.getSiteName());
        }


    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // Both beans are fetched by name and cast. execute reads both fields, so init has to run
        // before it.
        meshSettingRepository = ( MeshSettingRepository ) context.getBean("meshSettingRepository");
        siteRepository = ( SiteRepository ) context.getBean("siteRepository");
    }

    private void createMeshSetting(String site) {

        MeshSetting meshSetting = meshSettingRepository.findByKeyAndSite("mesh", site);
        // The new document has mesh on, auto failover off, the default gateway flag at 0 and an
        // empty gateway string. The site name links it to its site.
        if (meshSetting == null) {
            MeshSetting meshs = new MeshSetting();
            meshs.setKey("mesh");
            meshs.setMeshEnable(true);
            meshs.setAutoFailoverEnable(false);
            meshs.setDefGatewayEnable(0);
            meshs.setGateway("");
            meshs.setSite(site);
            meshSettingRepository.save(meshs);

        }


    }
}
