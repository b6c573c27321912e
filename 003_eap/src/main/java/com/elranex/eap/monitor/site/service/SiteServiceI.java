package com.elranex.eap.monitor.site.service;

import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

/**
 * Sites are identified by siteName, an internal key separate from the display name. Name changes
 * keep the key. Hotspot operators switch site through switchSiteHs.
 */
public interface SiteServiceI extends FilterServiceI<Site> {

    List<Site> getSites();

    /**
     * Returns one entry per privilege the user holds, or null when userName is null.
     */
    List<Site> getUserSites(String userName);

    /**
     * Backend interface, caller should make sure the only one thread
     * on the site add operation, or maybe some problem happened.
     */
    OperationResult addSite(Site site);

    OperationResult setSiteName(String siteName, String newName);

    /**
     * Refused unless the user holds a privilege on updateSite.
     */
    OperationResult switchSite(String id, String updateSite);

    /**
     *
     * for Hotspot
     */
    OperationResult switchSiteHs(String id, String updateSite);

    /**
     * userName is the account whose last site is checked after deletion.
     */
    OperationResult deleteSite(String userName, String delSite);

    OperationResult deleteAllSites();

    OperationResult addSites(List<Site> sites);

    Site getSiteBySiteName(String siteName);

    /**
     * Move the ap's data from old site to new site.
     * It's possible to fail at some point unexpectly, in which case the site and ap data won't be consistent.
     */
    OperationResult moveSite(String apMac, String newSite);

    /**
     * Clear the sites old config data
     */
    OperationResult deleteConfigBySite(String siteToDelete);

    /**
     * Clear the sites old stats data
     */
    OperationResult deleteStatsBySite(String siteToDelete);
}
