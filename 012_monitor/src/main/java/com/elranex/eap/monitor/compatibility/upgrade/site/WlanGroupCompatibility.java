/*
 * Creates the default wlan groups of the system-default site, one for radio 0 and one for radio 1.
 * execute sets that site on SiteHolder, builds a single WlanGroup named Default with a limit of 8
 * SSIDs and saves it once per radio through WlanGroupService.
 */
package com.elranex.eap.monitor.compatibility.upgrade.site;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.service.WlanGroupService;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * 为默认site创建两个射频的默认wlan组
 */
public class WlanGroupCompatibility extends BaseMigration {

    private SiteRepository siteRepository;

    private WlanGroupService wlanGroupService;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public WlanGroupCompatibility(RunMode mode){
        super(mode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        siteRepository = (SiteRepository) context.getBean("siteRepository");
        wlanGroupService = context.getBean(WlanGroupService.class);
    }

    @Override
    public void execute() {

        logger.debug("wlan group comaptible...");

        Site defaultSite = siteRepository.findBySystemDefault(true);
        SiteHolder.setThreadSite(defaultSite.getSiteName());

        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setIsDefault(true);
        wlanGroup.setMaxSsids(8);
        wlanGroup.setName("Default");

        wlanGroup.setRadioId(0);
        wlanGroupService.saveWlanGroup(wlanGroup, false);

        // The same object is reused for radio 1; its wlan id and id are cleared first so that any
        // values the first save put on it are not carried into the second save.
        wlanGroup.setRadioId(1);
        wlanGroup.setWlanId(null);
        wlanGroup.setId(null);
        wlanGroupService.saveWlanGroup(wlanGroup, false);
    }

}
