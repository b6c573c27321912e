/*
 * Creates the "Default" WLAN groups for the system-default site: one for radio 0 (2.4G) and one
 * for radio 1 (5G). execute first puts the default site's name into SiteHolder, which
 * saveWlanGroup reads for both the clash check and the stored site. A single WlanGroup object is
 * reused for both saves. Between them, its wlanId and id are cleared so that the second call
 * generates a fresh wlanId and stores a separate group.
 */
package com.elranex.eap.monitor.compatibility.defaults;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.site.SiteUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class WlanGroupCompat extends UpgradeTask{

    private SiteRepository siteRepository;
    private WlanGroupRepository wlanGroupRepository;

	private Logger log = LoggerFactory.getLogger(this.getClass());

    public WlanGroupCompat(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext webContext = WebApplicationContextHolder.getWebApplicationContext();
        this.siteRepository = (SiteRepository) webContext.getBean("siteRepository");
        this.wlanGroupRepository = (WlanGroupRepository) webContext.getBean("wlanGroupRepository");
    }

    @Override
    public void execute() {
        log.debug("wlan group comaptible...");

        // A system-default site must exist; a null lookup throws before any group is built.
        Site defaultSite = siteRepository.findBySystemDefault(true);
        SiteHolder.setThreadSite(defaultSite.getSiteName());

        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setIsDefault(true);
        wlanGroup.setMaxSsids(8);
        wlanGroup.setName("Default");

        /*
            2.4G
         */
        wlanGroup.setRadioId(0);
        // The result is ignored. If a group named "Default" already exists for this site and
        // radio, nothing is saved, and the 5G step still runs.
        saveWlanGroup(wlanGroup);

        /*
            5G
         */
        wlanGroup.setRadioId(1);
        // A non-null wlanId would send saveWlanGroup into its error branch without saving.
        // Clearing the id keeps the second save from targeting the radio 0 record.
        wlanGroup.setWlanId(null);
        wlanGroup.setId(null);
        saveWlanGroup(wlanGroup);
    }

    private OperationResult saveWlanGroup(WlanGroup wlanGroup) {
        if (null == wlanGroup) {
            return CommonResponses.INVALID_PARAMETER_RESULT;
        }


        // The clash check is scoped to the thread site and radio id, so the same name may exist
        // once per radio.
        WlanGroup findWlanGroup = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(), wlanGroup.getRadioId(), wlanGroup.getName());
        if (findWlanGroup != null && !findWlanGroup.getWlanId().equals(wlanGroup.getWlanId()))
            return new OperationResult(false, String.format("Wlan group %s is already exist.", wlanGroup.getName()));

        String wlanId;
        // Only a group without a wlanId is saved. Here it is also given the thread site, 8 as
        // maxSsids, and a wlanId unused by any stored group.
        if (null == wlanGroup.getWlanId()) {
            wlanGroup.setSite(SiteHolder.getThreadSite());
            wlanGroup.setMaxSsids(8);
            do {
                wlanId = SiteUtil.generateSiteName();
            } while (wlanIdExists(wlanId));
            wlanGroup.setWlanId(wlanId);

            wlanGroupRepository.save(wlanGroup);

        } else {
            log.error("Error, should not goto this place");
        }

        return new OperationResult(true, "Save wlan group successfully.");
    }

    /**
     * A null id counts as free; otherwise any stored group with that id, from any site, makes it
     * taken.
     */
    private boolean wlanIdExists(String wlanId) {
        if (wlanId == null)
            return false;

        WlanGroup wlanGroup = wlanGroupRepository.findByWlanId(wlanId);

        return wlanGroup != null;
    }

}
