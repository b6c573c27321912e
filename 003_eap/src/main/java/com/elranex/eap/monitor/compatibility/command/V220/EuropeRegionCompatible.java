/*
 * Reads every stored region record and, for each whose country is not Germany, puts that record's
 * site on the current thread through SiteHolder and asks the region service to add Germany. init
 * looks up the service and repository beans from the web application context, and dbCompatible
 * uses both of them. A record that already says Germany is skipped, so running this again makes no
 * further calls for it.
 */
package com.elranex.eap.monitor.compatibility.command.V220;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.Region;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.monitor.globalsetting.service.RegionServiceI;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class EuropeRegionCompatible extends AbstractDbCompatible {

    private RegionServiceI regionService;

    private RegionRepository regionRepository;

    /**
     * Compared against each record's country with equals, so the match is exact and
     * case-sensitive.
     */
    private String REGION_GERMENY = "Germany";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public EuropeRegionCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        regionService = (RegionServiceI) webApplicationContext.getBean("regionService");
        regionRepository = (RegionRepository) webApplicationContext.getBean("regionRepo");
    }

    @Override
    public void dbCompatible() {

        List<Region> regions = CollectionUtil.toList(regionRepository.findAll());
        if (!CollectionUtils.isEmpty(regions)) {
            for (Region region : regions) {
                // getCountry() is dereferenced directly, so a record with a null country throws
                // NullPointerException and ends the loop.
                if (!region.getCountry().equals(REGION_GERMENY)) {
                    logger.debug("adjust region to germany : site : " + region.getSite() + ", country : "
                            + region.getCountry());
                    // addRegion receives no site argument, so the thread site set just before the
                    // call is what links it to this record's site; the order of these two calls
                    // matters.
                    SiteHolder.setThreadSite(region.getSite());
                    regionService.addRegion(REGION_GERMENY, true);
                }
            }
        }
    }

}
