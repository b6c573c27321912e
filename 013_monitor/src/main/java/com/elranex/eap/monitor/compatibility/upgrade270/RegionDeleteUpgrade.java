package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class RegionDeleteUpgrade extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private RegionRepository regionRepository;

    public RegionDeleteUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // execute uses this repository, so init has to run before it.
        regionRepository = context.getBean(RegionRepository.class);
    }

    @Override
    public void execute() {
        // This runs in every compat context, with no Install check, and a repeat run simply finds
        // nothing to delete.
        regionRepository.deleteAll();
    }
}
