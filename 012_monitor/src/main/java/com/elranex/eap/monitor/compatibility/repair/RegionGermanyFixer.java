/*
 * Makes every site's region Germany. For each stored region whose country is not "Germany", it
 * points the thread's site context at that region's site and calls RegionService.addRegion with
 * "Germany" and true. The repository is only read here, and any write happens inside the service.
 * init must run first, since it looks up both beans by name.
 */
package com.elranex.eap.monitor.compatibility.repair;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.service.RegionService;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class RegionGermanyFixer extends BaseMigration {

    private RegionService regionService;
    private RegionRepository regionRepository;

    private String defaultCountry = "Germany";
    private Logger logger = LoggerFactory.getLogger(getClass());

    public RegionGermanyFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        regionService = (RegionService) context.getBean("regionService");
        // The repository bean is named regionRepo, not regionRepository, and getBean throws if no
        // bean has the given name.
        regionRepository = (RegionRepository) context.getBean("regionRepo");
    }

    @Override
    public void execute() {
        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if (!CollectionUtils.isEmpty(regions)) {
            for (Region region : regions) {
                if (!region.getCountry().equals(defaultCountry)) {
                    logger.debug("adjust region to germany : site : " + region.getSite() + ", country : " + region.getCountry());
                    // addRegion takes no site argument, so the site reaches it only through
                    // SiteHolder, which is set just before each call.
                    SiteHolder.setThreadSite(region.getSite());
                    regionService.addRegion(defaultCountry, true);
                }
            }
        }
    }
}
