/*
 * Tags every access subnet group with the system-default site name. init takes the subnet and site
 * repositories from the Spring web application context, and execute loads all groups, sets the
 * site on each and saves them in one batch. Unlike the other site steps here, it does not set
 * SiteHolder.
 */
package com.elranex.eap.monitor.compatibility.upgrade.site;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 给访问规则组打上默认site标签
 */
public class SubnetSiteCompatibility extends BaseMigration {

    private SubnetRepository subnetRepository;

    private SiteRepository siteRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SubnetSiteCompatibility(RunMode mode){
        super(mode);
    }
    @Override
    protected void init() {

        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();

        subnetRepository = (SubnetRepository) context.getBean("subnetRepository");
        siteRepository = (SiteRepository) context.getBean("siteRepository");
    }

    @Override
    public void execute() {

        // A system-default site must exist when there are groups, as its name is read for each
        // one; with no groups the returned site is never read.
        Site defaultSite = siteRepository.findBySystemDefault(true);

        logger.debug("access control compatible...");
        List<AccessSubnetGroup> items = CollectionUtil.toList(subnetRepository.findAll());
        if(!CollectionUtils.isEmpty(items)){
            for(AccessSubnetGroup item : items){
                item.setSite(defaultSite.getSiteName());
            }
            // An empty table skips the save.
            subnetRepository.save(items);
        }
    }
}
