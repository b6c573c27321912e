/*
 * init pulls both repositories from the web application context, and execute, which needs them
 * set, reads every site, collects its name and passes the whole list to one delete-by-exclusion
 * query on the local-user repository.
 */
package com.elranex.eap.monitor.compatibility.cleanup.site;

import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.hotspot.repo.LocalUserRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Deletes local users whose site no longer exists.
 */
public class LocalUserCleanup extends UpgradeTask {

    private LocalUserRepository localUserRepository;

    private SiteRepository siteRepository;

    public LocalUserCleanup(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        // Users are matched on site name, so the list holds names rather than site objects; a user
        // whose site string equals no current name is deleted.
        List<Site> sites = siteRepository.findAll();
        List<String> siteNames = new ArrayList<>();
        for (Site s : sites) {
            siteNames.add(s.getSiteName());
        }
        // A single query does all the deleting, so no user is loaded into memory.
        localUserRepository.deleteBySiteIsNotIn(siteNames);
    }

    @Override
    protected void init() {
        ApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        this.localUserRepository = context.getBean(LocalUserRepository.class);
        this.siteRepository = context.getBean(SiteRepository.class);
    }

}
