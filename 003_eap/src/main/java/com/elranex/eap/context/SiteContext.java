package com.elranex.eap.context;

import com.elranex.eap.domain.message.body.EapConfigBody;

import java.util.Set;

/**
 * The site context under the names the monitor services use. All state lives in
 * {@link SiteHolder}: the current thread's site, the site of each AP, the site of each session and
 * the cached global settings of each site, so values set through either class are read through the
 * other. Only the default site name is kept here.
 */
public class SiteContext {

    private static volatile String defaultSite;

    // ---- the current thread's site ----

    public static String getCurrentSite() {
        return SiteHolder.getThreadSite();
    }

    public static String getSite() {
        return SiteHolder.getThreadSite();
    }

    public static String getThreadSite() {
        return SiteHolder.getThreadSite();
    }

    public static String currentSite() {
        return SiteHolder.getThreadSite();
    }

    public static String current() {
        return SiteHolder.getThreadSite();
    }

    public static String getSiteName() {
        return SiteHolder.getThreadSite();
    }

    public static String getSiteId() {
        return SiteHolder.getThreadSite();
    }

    public static String getCurrentSiteId() {
        return SiteHolder.getThreadSite();
    }

    public static String getCurrentSiteName() {
        return SiteHolder.getThreadSite();
    }

    public static String getSiteKey() {
        return SiteHolder.getThreadSite();
    }

    public static void setSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void setCurrentSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void setThreadSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void setCurrent(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void setSiteId(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void setSiteName(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void switchSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void bindSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    public static void initSite(String site) {
        SiteHolder.setThreadSite(site);
    }

    /**
     * Sets the thread site of a task that refreshes the records of one site.
     */
    public static void beginRefresh(String site) {
        SiteHolder.setThreadSite(site);
    }

    // ---- the site each AP belongs to ----

    public static String getApSite(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static String getSiteByMac(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static String getSiteByAp(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static String getSiteByApMac(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static String getSiteOfAp(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static String getSiteIdByAp(String apMac) {
        return SiteHolder.getApSite(apMac);
    }

    public static Set<String> getApMacsBySite(String site) {
        return SiteHolder.getApMacsBySite(site);
    }

    public static void setApSite(String apMac, String site) {
        SiteHolder.bindApAndSite(apMac, site);
    }

    public static void bindApToSite(String apMac, String site) {
        SiteHolder.bindApAndSite(apMac, site);
    }

    public static void bindSite(String apMac, String site) {
        SiteHolder.bindApAndSite(apMac, site);
    }

    public static void removeAp(String apMac) {
        SiteHolder.unbindApSite(apMac);
    }

    public static void clearApSite(String apMac) {
        SiteHolder.unbindApSite(apMac);
    }

    public static void clearDevice(String apMac) {
        SiteHolder.unbindApSite(apMac);
    }

    /**
     * Sets the current thread's site to the AP's site (null for an AP bound to none).
     */
    public static void setSiteByAp(String apMac) {
        SiteHolder.cloneApSiteToThreadSite(apMac);
    }

    public static void setSiteByApMac(String apMac) {
        SiteHolder.cloneApSiteToThreadSite(apMac);
    }

    public static void prepare(String apMac) {
        SiteHolder.cloneApSiteToThreadSite(apMac);
    }

    public static void prepareDevice(String apMac) {
        SiteHolder.cloneApSiteToThreadSite(apMac);
    }

    // ---- the site of each session ----

    public static void bindSessionSite(String sessionId, String site) {
        SiteHolder.bindSessionSite(sessionId, site);
    }

    public static void setSiteForSession(String sessionId, String site) {
        SiteHolder.bindSessionSite(sessionId, site);
    }

    public static void setSessionSite(String sessionId, String site) {
        SiteHolder.bindSessionSite(sessionId, site);
    }

    public static void setLastSite(String sessionId, String site) {
        SiteHolder.bindSessionSite(sessionId, site);
    }

    public static void removeSession(String sessionId) {
        SiteHolder.removeBySessionId(sessionId);
    }

    // ---- the cached global settings of each site ----

    /**
     * Marks the site's cached global settings as stale, so they are built again on next use.
     */
    public static void markSiteUpdated(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void markUpdated(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void markSiteChanged(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void markConfigChanged(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void refreshSite(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void reloadSite(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    public static void release(String site) {
        SiteHolder.needRefreshGlobalSetting(site);
    }

    /**
     * True when the site's cached global settings are marked stale.
     */
    public static boolean isConfigDirty(String site) {
        return SiteHolder.isGlobalSettingRefreshed(site);
    }

    public static EapConfigBody getCachedConfig(String site) {
        return SiteHolder.getSiteGlobalSetting(site);
    }

    public static EapConfigBody getSiteConfigBody(String site) {
        return SiteHolder.getSiteGlobalSetting(site);
    }

    /**
     * Stores freshly built global settings for the site, which also clears its stale mark.
     */
    public static void cacheConfig(String site, EapConfigBody body) {
        SiteHolder.refreshSiteGlobalSetting(site, body);
    }

    public static void setSiteConfigBody(String site, EapConfigBody body) {
        SiteHolder.refreshSiteGlobalSetting(site, body);
    }

    public static void removeSite(String site) {
        SiteHolder.removeSiteGlobalSetting(site);
    }

    public static void clearSite(String site) {
        SiteHolder.removeSiteGlobalSetting(site);
    }

    public static void clearSites() {
        SiteHolder.clearSiteGlobalSettings();
    }

    public static void clearAll() {
        SiteHolder.clearSiteGlobalSettings();
    }

    // ---- the default site ----

    /**
     * Null until setDefaultSite has been called.
     */
    public static String getDefaultSite() {
        return defaultSite;
    }

    /**
     * Also makes it the calling thread's site: the first start's data init, which sets it, saves
     * the default site's settings through services that read the thread's site.
     */
    public static void setDefaultSite(String site) {
        defaultSite = site;
        SiteHolder.setThreadSite(site);
    }
}
