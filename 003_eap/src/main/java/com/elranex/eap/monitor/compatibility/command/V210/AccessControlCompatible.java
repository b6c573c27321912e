/*
 * Assigns every stored access subnet group to the system-default site. init fetches the subnet and
 * site repositories by bean name and must run first; dbCompatible looks up the default site,
 * writes its name onto each group and saves all groups in one call, saving nothing when there are
 * none.
 */
package com.elranex.eap.monitor.compatibility.command.V210;

import com.elranex.eap.domain.globalsetting.AccessSubnetGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.SubnetRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class AccessControlCompatible extends AbstractDbCompatible {

    private SubnetRepository subnetRepository;
    private SiteRepository siteRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public AccessControlCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        subnetRepository = (SubnetRepository) webApplicationContext.getBean("subnetRepository");
        siteRepository = (SiteRepository) webApplicationContext.getBean("siteRepository");
    }

    @Override
    public void dbCompatible() {
        // Looked up once before the loop; each group stores the site's name rather than the site
        // object.
        Site defaultSite = siteRepository.findBySystemDefault(true);

        logger.debug("access control compatible...");
        // findAll goes through CollectionUtil.toList so the emptiness check and loop work on a
        // List.
        List<AccessSubnetGroup> subnetGroups = CollectionUtil.toList(subnetRepository.findAll());

        if (!CollectionUtils.isEmpty(subnetGroups)) {
            for (AccessSubnetGroup subnetGroup : subnetGroups) {
                subnetGroup.setSite(defaultSite.getSiteName());
            }
            subnetRepository.save(subnetGroups);
        }
    }
}
