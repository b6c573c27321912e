package com.elranex.eap.monitor.site.service;

/**
 * The site service bean ("siteService") as the monitor services and tasks use it: the site
 * operations of SiteServiceI plus a check of the internal site key.
 */
public interface SiteService extends SiteServiceI {

    /**
     * Whether a site with this internal key (siteName) is stored.
     */
    boolean siteNameAlreadyExist(String siteName);
}
