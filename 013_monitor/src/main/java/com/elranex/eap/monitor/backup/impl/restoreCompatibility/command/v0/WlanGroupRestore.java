/*
 * Restores WLAN groups from backup elements whose text is a JSON array of WlanGroup objects. All
 * stored groups are deleted first, and then each parsed list is saved with its ids cleared. When
 * the backup holds no elements, two default groups for radio 0 and radio 1 in the "Default" site
 * are created instead. Those defaults go through saveWlanGroup, which takes the site from
 * SiteHolder, works under a per-site lock and assigns a fresh wlanId. init must run before restore
 * to fetch both repositories by bean name.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v0;

import com.elranex.eap.common.lock.LockRegistry;
import com.elranex.eap.domain.globalsetting.WlanGroup;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.WlanGroupRepository;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.site.SiteUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;
import java.util.List;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

@KeepClass
public class WlanGroupRestore extends RestoreCommand {
    private WlanGroupRepository wlanGroupRepository;
    private SiteRepository siteRepository;
    private static final Logger logger = LoggerFactory.getLogger(WlanGroupRestore.class);

    @Override
    protected void init() {
        WebApplicationContext wc = WebApplicationContextHolder.getWebApplicationContext();
        this.wlanGroupRepository = (WlanGroupRepository) wc.getBean("wlanGroupRepository");
        this.siteRepository = (SiteRepository) wc.getBean("siteRepository");
    }

    @Override
    public void restore(Object content, Object[] args) throws IOException {
        logger.debug("Restore wlanGroup");
        // Deletion happens before the content is inspected, so a null or empty backup still
        // removes every existing group and leaves only the two defaults.
        this.wlanGroupRepository.deleteAll();

        List<Element> elements = (List<Element>) content;
        if (elements == null || elements.isEmpty()){
            // No stored groups: create the default group for each radio
            this.setDefaultWlanGroup();
            return;
        }

        for (Element element : elements) {
            List<WlanGroup> list = JsonUtils.toList(element.getText(), WlanGroup.class);
            if(CollectionUtils.isEmpty(list)){
                continue;
            }
            // Clearing the id makes each save store a new document rather than target the id from
            // the backup; other fields such as wlanId and site are kept as restored, and these
            // groups skip the checks in saveWlanGroup.
            for(WlanGroup group: list){
                group.setId(null);
            }
            this.wlanGroupRepository.save(list);
        }
    }

    private void setDefaultWlanGroup() {
        // saveWlanGroup reads the site from SiteHolder, not from the group, so the site is set
        // here before either save.
        SiteHolder.setThreadSite("Default");
        WlanGroup wlanGroup = new WlanGroup();
        wlanGroup.setIsDefault(true);
        wlanGroup.setSite("Default");
        wlanGroup.setMaxSsids(CommonResponses.MAX_SSIDS);
        wlanGroup.setName("Default");
        wlanGroup.setRadioId(0);
        saveWlanGroup(wlanGroup);

        WlanGroup wlanGroup2 = new WlanGroup();
        wlanGroup2.setIsDefault(true);
        wlanGroup2.setSite("Default");
        wlanGroup2.setMaxSsids(CommonResponses.MAX_SSIDS);
        wlanGroup2.setName("Default");
        wlanGroup2.setRadioId(1);
        // Both defaults are named "Default" but differ in radioId, so the site/radio/name
        // duplicate check does not reject the second one; the returned error codes are not
        // checked.
        saveWlanGroup(wlanGroup2);
    }

    /**
     * Returns INVALID_PARAMETER for a null group, INVALID_SITE when the SiteHolder site is empty
     * or not found, ALREADY_EXISTS on a name clash, GENERAL_ERROR when the group already has a
     * wlanId, and SUCCESS after saving.
     */
    private ResErrorCode saveWlanGroup(WlanGroup wg) {
        if (null == wg) {
            logger.warn("Invalid request parameter.");
            return ResErrorCode.INVALID_PARAMETER;
        }

        String siteName = SiteHolder.getThreadSite();
        if (StringUtil.isEmpty(siteName)) {
            return ResErrorCode.INVALID_SITE;
        }

        synchronized (LockRegistry.getSiteLock(siteName)) {
            if (!this.siteExists(siteName)) {
                logger.warn("Invalid sitName.");
                // For a site that does not exist, its lock is dropped from the registry before
                // returning.
                LockRegistry.removeSiteLock(siteName);
                return ResErrorCode.INVALID_SITE;
            }
            // Check duplication of wlan group name
            WlanGroup sameNameGroup = wlanGroupRepository.findBySiteAndRadioIdAndName(SiteHolder.getThreadSite(), wg.getRadioId(), wg.getName());
            // A new group has a null wlanId, so any group with the same site, radio and name whose
            // stored wlanId is non-null counts as a duplicate.
            if (sameNameGroup != null && !sameNameGroup.getWlanId().equals(wg.getWlanId())) {
                logger.warn("WLAN Group {} already existed.", wg.getName());
                return ResErrorCode.ALREADY_EXISTS;
            }

            if (StringUtil.isEmpty(wg.getWlanId())) {
                // New wlan group.
                String wlanGroupId;
                // Candidate ids from SiteUtil.generateSiteName are retried until no stored group
                // uses one.
                do {
                    wlanGroupId = SiteUtil.generateSiteName();
                } while (this.wlanIdExists(wlanGroupId));
                wg.setWlanId(wlanGroupId);
            } else {
                logger.error("Should not get here, something wrong");
                return ResErrorCode.GENERAL_ERROR;
            }

            wg.setSite(SiteHolder.getThreadSite());
            // maxSsids is forced to 8 here, replacing whatever value the caller set on the group.
            wg.setMaxSsids(8);
            wlanGroupRepository.save(wg);
        }
        return ResErrorCode.SUCCESS;
    }

    private boolean siteExists(String siteName) {
        return this.siteRepository.findBySiteName(siteName) != null;
    }

    /**
     * Check wlan id exists or not
     */
    private boolean wlanIdExists(String wlanId) {
        // A null id is reported as unused without querying the repository.
        if (wlanId == null) {
            return false;
        }
        return this.wlanGroupRepository.findByWlanId(wlanId) != null;
    }
}
