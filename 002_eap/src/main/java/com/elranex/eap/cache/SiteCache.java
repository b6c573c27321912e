/*
 * Keeps in-memory bindings from session ids and from AP identifiers to site ids, plus one
 * GlobalSetting per site, all in static concurrent maps shared by every thread. A caller sets its
 * own thread's current site through useSession, useApSite or setCurrentSite. Later code on that
 * same thread reads it back with getCurrentSite, which logs the whole call stack when no site was
 * set. Settings are replaced whole by refreshGlobalSetting, or only flagged for reload by
 * markNeedRefresh.
 */
package com.elranex.eap.cache;

import com.elranex.eap.domain.globalsetting.bean.GlobalSetting;
import com.elranex.eap.domain.message.body.EapConfigBody;
import org.apache.commons.lang.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录site的相关信息
 */
public class SiteCache {
    /**
     * 记录session与site的绑定关系
     */
    private static ConcurrentHashMap<String, String> sessionSites = new ConcurrentHashMap<String, String>();
    /**
     * The value is per thread, so it must be set on the thread that later reads it. Nothing in
     * this class calls remove, so a reused thread keeps its last site until it is set again.
     */
    private static ThreadLocal<String> currentSite = new ThreadLocal<String>();
    /** 记录ap与site的绑定关系 */
    private static ConcurrentHashMap<String, String> apSites = new ConcurrentHashMap<String, String>();
    /** 记录site的全局设置 */
    private static ConcurrentHashMap<String, GlobalSetting> siteSettings = new ConcurrentHashMap<String, GlobalSetting>();
    private static final Logger logger = LoggerFactory.getLogger(SiteCache.class);

    /** 绑定sesion和site */
    public static void bindSession(String sessionId, String siteId) {

        sessionSites.put(sessionId, siteId);
    }

    public static void unbindSession(String sessionId) {
        sessionSites.remove(sessionId);
    }

    private static String getSession(String sessionId) {

        return sessionSites.get(sessionId);
    }

    public static void setCurrentSite(String siteId) {

        currentSite.set(siteId);
    }

    /**
     * When the session has no binding, this returns false and leaves the thread's current site as
     * it was.
     */
    public static boolean useSession(String sessionId) {
        String siteId = getSession(sessionId);
        if (siteId == null)
            return false;
        setCurrentSite(siteId);
        return true;
    }

    public static String getCurrentSite() {

        String siteId = currentSite.get();

        if (siteId == null) {
            logger.info("failed to get site info: ");
            // Logs every frame of the current thread's stack at info level, which shows which
            // caller read the site without setting one first.
            logStackTrace();
        }
        return siteId;
    }

    public static void bindApSite(String ap, String site) {
        logger.debug("bind ap and site, ap is : " + ap + ", site is " + site);
        apSites.put(ap, site);
    }

    public static void unbindApSite(String ap) {
        apSites.remove(ap);
    }

    public static String getApSite(String ap) {
        if (StringUtils.isEmpty(ap))
            return null;
        return apSites.get(ap);
    }

    /**
     * An unbound or null AP looks up null and stores it, which clears the thread's current site
     * rather than keeping the old one.
     */
    public static void useApSite(String ap) {
        setCurrentSite(apSites.get(ap));
    }

    public static void refreshGlobalSetting(String siteId, EapConfigBody bodyWrapper) {
        logger.debug("refresh global setting for site : " + siteId);
        siteSettings.put(siteId, new GlobalSetting(bodyWrapper));
    }

    /**
     * When the site has no stored setting, this creates one with a null body, so needsRefresh
     * returns true even for a site that was never refreshed. A later refreshGlobalSetting replaces
     * the whole object.
     */
    public static void markNeedRefresh(String siteId) {
        GlobalSetting stored = siteSettings.get(siteId);
        if (stored == null)
            stored = new GlobalSetting(null);
        stored.setNeedRefresh(true);
        siteSettings.put(siteId, stored);
    }

    /**
     * A null or empty site id returns false, and so does a site with no stored setting.
     */
    public static boolean needsRefresh(String siteId) {
        if (StringUtils.isEmpty(siteId))
            return false;
        GlobalSetting stored = siteSettings.get(siteId);
        if (stored == null)
            return false;
        return stored.isNeedRefresh();
    }

    public static void removeGlobalSetting(String siteId) {
        siteSettings.remove(siteId);
    }

    public static EapConfigBody getGlobalConfigBody(String siteId) {
        GlobalSetting stored = siteSettings.get(siteId);
        if (stored != null) {
            return stored.getGlobalConfigBody();
        } else {
            return null;
        }
    }

    public static void logStackTrace() {
        StackTraceElement[] arr = Thread.currentThread().getStackTrace();

        if (arr != null) {
            for (StackTraceElement ele : arr) {
                logger.info(ele.getClassName() + "." + ele.getMethodName() + ", line: " + ele.getLineNumber());
            }

        }
    }
    
    /**
     * Scans every session binding one by one. Returns null for a null site id, and an empty set
     * when no session is bound to the site.
     */
    public static Set<String> findSessionIds(String siteId){
        if (siteId == null)
            return null;
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, String> e : sessionSites.entrySet()) {
            if (siteId.equals(e.getValue())) {
                result.add(e.getKey());
            }
        }
        logger.debug("find {} sessonIds", result.size());
        return result;
    }

}
