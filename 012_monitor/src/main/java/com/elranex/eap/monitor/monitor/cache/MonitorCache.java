/*
 * Keeps the latest monitoring data in four concurrent maps: AP entries by AP MAC, clients by
 * client MAC, rogue APs by MAC plus site, and guests by site, client MAC, SSID and radio id.
 * updateApInfo is the main entry point. It stores or updates the AP entry, then merges the AP's
 * clients, the rogue APs it reported and the guests among its clients. When several APs report the
 * same client or guest, merge rules keep one record, chosen by download or duration. CacheTask
 * empties all four maps on each refresh cycle.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.Client;
import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;
import com.elranex.eap.domain.portal.Guest;
import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.util.common.StringUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @Description
 *              <p>
 *              记录最新的所有AP监控信息 注 采用高并发读写支持
 *              </p>
 */
public class MonitorCache {
    private final static Logger     logger         = LoggerFactory.getLogger(MonitorCache.class);

    private ConcurrentHashMap<String, ApCacheEntry> apCache        = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Client>       clientCache    = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, RogueAp>      rogueApCache   = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Guest>        guestCache     = new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ApCacheEntry> getApCache() {
        return apCache;
    }

    public void setApCache(ConcurrentHashMap<String, ApCacheEntry> apCache) {
        this.apCache = apCache;
    }

    public ConcurrentHashMap<String, Client> getClientCache() {
        return clientCache;
    }

    public void setClientCache(ConcurrentHashMap<String, Client> clientCache) {
        this.clientCache = clientCache;
    }

    public ConcurrentHashMap<String, RogueAp> getRogueApCache() {
        return rogueApCache;
    }

    public void setRogueApCache(ConcurrentHashMap<String, RogueAp> rogueApCache) {
        this.rogueApCache = rogueApCache;
    }

    public ConcurrentHashMap<String, Guest> getGuestCache() {
        return guestCache;
    }

    public void setGuestCache(ConcurrentHashMap<String, Guest> guestCache) {
        this.guestCache = guestCache;
    }

    /**
     * 加入或更新缓存中的AP，日志与旧日志合并
     */
    public void addAp(String apMac, ApCacheEntry entry) {
        // Entries without monitor info are ignored. For an existing entry, monitor info, AP stats
        // and SSIDs are overwritten, even with null values, while logs are merged and the
        // timestamp keeps its first value.
        if (null == entry || null == entry.getApMonitorInfo())
            return;
        ApCacheEntry oldEntry = getAp(apMac);
        if (oldEntry == null) {
            apCache.put(apMac, entry);
            logger.debug("success add ap into cache , ap mac is :" + apMac);
        } else {
            // Updating the old object in place keeps references already obtained through getAp
            // pointing at current data.
            oldEntry.setApMonitorInfo(entry.getApMonitorInfo());
            oldEntry.setApStat(entry.getApStat());
            oldEntry.setSsids(entry.getSsids());
            oldEntry.setLogs(mergeLogs(oldEntry.getLogs(), entry.getLogs()));
            logger.debug("success to update ap in cache , ap mac is :" + apMac);
        }

    }

    public void clearAll() {
        clearApCache();
        clearClientCache();
        clearRogueApCache();
        clearGuestCache();
    }

    public void clearApCache() {
        apCache.clear();
    }

    public void clearClientCache() {
        clientCache.clear();
    }

    public void clearRogueApCache() {
        rogueApCache.clear();
    }

    public void clearGuestCache() {
        guestCache.clear();
    }

    public void removeAp(String apMac) {
        apCache.remove(apMac);
    }

    public void removeClient(String clientMac) {
        clientCache.remove(clientMac);
    }

    public void updateApInfo(String apMac, ApMonitorInfo apMonitorInfo, StatCurrentAp apStat,
                             List<Client> clients, List<StatCurrentSsid> ssids, List<RogueAp> rogueAps,
                             List<LogInfo> logs, long timestamp) {
        // The AP entry is written first, then clients, rogue APs and guests; clients and guests
        // are both built from the same client list.
        addAp(apMac, new ApCacheEntry(apMonitorInfo, apStat, ssids, logs, timestamp));
        mergeClients(apMac, clients);
        mergeRogueAps(rogueAps);
        mergeGuests(apMac, clients);
    }

    public void updateClients(String apMac, List<Client> clients) {
        mergeClients(apMac, clients);
    }

    public void updateApInfo(String apMac, ApMonitorInfo apMonitorInfo) {
        // All other parts are passed as null, so for an existing AP the stats and SSIDs become
        // null and the logs are kept; for a new AP the current time becomes its timestamp.
        updateApInfo(apMac, apMonitorInfo, null, null, null, null, null, System.currentTimeMillis());
    }

    public ApCacheEntry getAp(String apMac) {
        // An empty MAC returns null without touching the map.
        if (StringUtil.isEmpty(apMac))
            return null;
        return apCache.get(apMac);
    }

    private List<LogInfo> mergeLogs(List<LogInfo> logs1, List<LogInfo> logs2) {
        // If either list is empty the other is returned as is; otherwise logs2 is appended into
        // logs1 in place, so 3 old logs plus 2 new leave the old list holding 5.
        if (CollectionUtils.isEmpty(logs1))
            return logs2;
        if (CollectionUtils.isEmpty(logs2))
            return logs1;
        logs1.addAll(logs2);
        return logs1;
    }

    private void mergeClients(String apMac, List<Client> clients) {
        // A null AP MAC or an empty client list leaves the client cache unchanged.
        if (apMac == null) {
            return;
        }
        if (CollectionUtils.isEmpty(clients)) {
            return;
        }
        for (Client client : clients) {
            // Example: a client cached on AP A with download 100 is replaced by a report from A
            // with download 150; a report from AP B with duration 200 replaces it only if the
            // cached duration is at least 200.
            Client oldValue = clientCache.get(client.getMac());
            // ================================================
            // 1:有旧值&&旧值的ap == 当前ap，对比日下载值，下载值大才用
            // 2: 有旧值&&旧值的ap与当前ap不同，对比持续时间，旧值持续时间不小于新值才用
            // 3: 没旧值，用
            // ===============================================
            if ((oldValue == null) || (oldValue.getApMac().equals(apMac) && client.getDownload() > oldValue.getDownload())
                || (!oldValue.getApMac().equals(apMac) && oldValue.getDuration() >= client.getDuration())) {
                // The incoming Client object itself is stored after its AP MAC is overwritten, so
                // the element in the caller's list changes too.
                client.setApMac(apMac);
                clientCache.put(client.getMac(), client);
            }
        }
    }


    private void mergeGuests(String apMac, List<Client> clients) {
        if (apMac == null) {
            return;
        }
        if (CollectionUtils.isEmpty(clients)) {
            return;
        }
        for (Client client : clients) {
            if (!client.isGuest()) {
                continue;
            }
            String clientMac = client.getMac();
            String site = client.getSite();
            String ssidName = client.getSsid();
            // The parts are joined with no separator, and the key uses the client's own site while
            // the stored guest's site comes from SiteHolder for the AP.
            String key = site + clientMac + ssidName + client.getRadioId();
            // Unlike mergeClients, a report from a different AP wins when its duration is at least
            // the cached one.
            Guest oldValue = guestCache.get(key);
            // 获取其它ap上该guest的下载量/持续时间
            // ================================================
            // 1:有旧值&&旧值的ap == 当前ap，对比日下载值，下载值大才用
            // 2: 有旧值&&旧值的ap与当前ap不同，对比持续时间，持续时间大才用
            // 3: 没旧值，用
            // ===============================================
            if ((oldValue == null) || (oldValue.getApMac().equals(apMac) && client.getDownload() > oldValue.getDownload())
                || (!oldValue.getApMac().equals(apMac) && oldValue.getDuration() <= client.getDuration())) {
                // A fresh Guest is built each time rather than updating the cached one, copying
                // traffic and duration from the client and marking it valid.
                Guest guest = new Guest();
                guest.setApMac(apMac);
                guest.setClientMac(client.getMac());
                guest.setSsidName(client.getSsid());
                guest.setDownload(client.getDownload());
                guest.setUpload(client.getUpload());
                guest.setDuration(client.getDuration());
                guest.setSite(SiteHolder.getApSite(apMac));
                if(guest.getClientMac().contains("-")){
                    guest.setClientMac(guest.getClientMac());
                }
                guest.setRadioId(client.getRadioId());
                guest.setIsValid(true);
                guestCache.put(key, guest);
            }
        }

    }

    private void mergeRogueAps(List<RogueAp> rogueAps) {
        if (CollectionUtils.isEmpty(rogueAps))
            return;

        for (RogueAp rogueAp : rogueAps) {
            // The same MAC seen at two sites gives two separate entries.
            String key = rogueAp.getMac() + "#" + rogueAp.getSite();
            RogueAp oldValue = rogueApCache.get(key);
            // An existing entry is replaced only if it has an empty SSID, is trusted and has no
            // channel or channel -1; in every other case the first report stays.
            if (oldValue != null) {
                // 多个AC同时扫描到一个AP时只保留一个
                // 保留Ssid，Channel不为空的
                if(StringUtil.isEmpty(oldValue.getSsid()) && oldValue.isTrusted() &&
                        (oldValue.getChannel() == null || Integer.valueOf(oldValue.getChannel()) == -1)){
                    rogueApCache.put(key, rogueAp);
                }
            }else{
                // 没旧值，用新值作为缓存
                rogueApCache.put(key, rogueAp);
            }
        }
    }

}
