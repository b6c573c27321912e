/*
 * Assigns every stored access subnet group to the system default site and saves them back in one
 * batch; init fills both repository fields from the web application context and must run before
 * execute.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SubnetSiteMigration extends UpgradeTask {
    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        subnetRepository =
            (SubnetRepository) ctx.getBean("subnetRepository");
        siteRepository =
            (SiteRepository) ctx.getBean("siteRepository");
    }

    public SubnetSiteMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        // The default site is read once, before the loop, and must exist, since its name is set on
        // every group.
        Site defaultSite = siteRepository.findBySystemDefault(true);

        logger.debug("access control compatible...");
        List<AccessSubnetGroup> subnetGroups = CollectionUtil.toList(subnetRepository.findAll());
        // A null or empty result from findAll is skipped, so nothing is saved when no groups are
        // stored.
        if (!CollectionUtils.isEmpty(subnetGroups)) {
            for (AccessSubnetGroup subnetGroup : subnetGroups) {
                subnetGroup.setSite(defaultSite.getSiteName());
            }

            subnetRepository.save(subnetGroups);
        }
    }

    private SubnetRepository subnetRepository;
    private SiteRepository siteRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());
}
