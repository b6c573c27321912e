/*
 * Tracks which site applies where. Session ids and AP MACs map to site names in shared concurrent
 * maps, while a ThreadLocal carries the site for the current thread. Callers resolve a site from a
 * session or an AP, copy it into the thread, and getThreadSite reads it back later on that same
 * thread. A separate per-site map holds each site's config body plus a refresh flag. The default
 * site lives in a volatile field, so any thread sees the latest value set.
 */
package com.elranex.eap.context;

import com.elranex.eap.domain.globalsetting.bean.GlobalSetting;
import com.elranex.eap.domain.message.body.EapConfigBody;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteHolder {

	private static ConcurrentHashMap<String, String> sessionSiteMap = new ConcurrentHashMap<String, String>();
	/**
	 * The value is per thread and stays set until overwritten, so a reused thread keeps the last
	 * site it was given.
	 */
	private static ThreadLocal<String> threadSite = new ThreadLocal<String>();
	private static ConcurrentHashMap<String, String> apSiteMap = new ConcurrentHashMap<String, String>();
	private static ConcurrentHashMap<String, GlobalSetting> siteGlobalSettingMap = new ConcurrentHashMap<String, GlobalSetting>();
	private static Logger logger = LoggerFactory.getLogger(SiteHolder.class);
	private static volatile String defaultSite;

	public static void bindSessionSite(String sessionId, String siteId) {
		sessionSiteMap.put(sessionId, siteId);
	}

	public static void removeBySessionId(String sessionId) {
		sessionSiteMap.remove(sessionId);
	}

	public static String getSessionSite(String sessionId) {
		return sessionSiteMap.get(sessionId);
	}

	public static void setThreadSite(String site) {
		threadSite.set(site);
	}

	/**
	 * Returns false and leaves the thread's current site untouched when the session has no bound
	 * site.
	 */
	public static boolean setThreadSiteBySession(String session) {
		String sessionSite = getSessionSite(session);
		if (sessionSite == null) {
			return false;
		}
		setThreadSite(sessionSite);
		return true;
	}

	/**
	 * A missing site is logged together with the full call stack, and null is still returned to
	 * the caller.
	 */
	public static String getThreadSite() {
		String site = threadSite.get();
		if (site == null) {
			logger.info("failed to get site info: ");
			getThreadStackInfo();
		}
		return site;
	}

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
		setThreadSite(site);
	}

	public static void bindApAndSite(String apMac, String siteName) {
		logger.debug("bind ap and site, ap is : " + apMac + ", site is " + siteName);
		apSiteMap.put(apMac, siteName);
	}

	public static void unbindApSite(String apMac) {
		apSiteMap.remove(apMac);
	}

	public static String getApSite(String apMac) {
		return apSiteMap.get(apMac);
	}

	/**
	 * An unbound MAC sets the thread's site to null.
	 */
	public static void cloneApSiteToThreadSite(String apMac) {
		setThreadSite(apSiteMap.get(apMac));
	}

    public static void refreshSiteGlobalSetting(String site, EapConfigBody globalSetting) {
        logger.debug("refresh global setting for site : " + site);
        siteGlobalSettingMap.put(site, new GlobalSetting(globalSetting));
    }

    /**
     * Creates a setting with a null body when the site has none, so the flag can be raised before
     * any config arrives. A later refreshSiteGlobalSetting replaces the whole object, dropping
     * this one.
     */
    public static void needRefreshGlobalSetting(String site) {
        GlobalSetting gs = siteGlobalSettingMap.get(site);
        if (gs == null) {
            gs = new GlobalSetting(null);
        }
        gs.setNeedRefresh(true);
        siteGlobalSettingMap.put(site, gs);
    }

    /**
     * Returns the stored need-refresh flag, or false when the site has no entry.
     */
    public static boolean isGlobalSettingRefreshed(String site) {
        GlobalSetting gs = siteGlobalSettingMap.get(site);
        if (gs == null) {
            return false;
        }
        return gs.isNeedRefresh();
    }

    public static void removeSiteGlobalSetting(String site) {
        siteGlobalSettingMap.remove(site);
    }

    public static EapConfigBody getSiteGlobalSetting(String site) {
        GlobalSetting gs = siteGlobalSettingMap.get(site);
        if (gs != null) {
            return gs.getGlobalConfigBody();
        }
        return null;
    }

	/**
	 * Logs each frame of the current thread's stack as class, method and line, one info line per
	 * frame.
	 */
	public static void getThreadStackInfo() {
		StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();
		if (traceElements != null) {
			for (StackTraceElement trace : traceElements) {
				logger.info(trace.getClassName() + "." + trace.getMethodName() + ", line: " + trace.getLineNumber());
			}
		}
	}
}
