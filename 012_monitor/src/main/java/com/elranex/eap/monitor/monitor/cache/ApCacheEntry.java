/*
 * Holds one access point's cached monitoring snapshot: its monitor info, current AP statistics,
 * per-SSID statistics, log entries and a millisecond timestamp. MonitorCache builds entries
 * through the five-argument constructor. When an entry for the same MAC already exists,
 * MonitorCache copies the fields into the old object rather than replacing it, so the object held
 * in the cache stays the same across updates.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.LogInfo;
import com.elranex.eap.domain.eap.StatCurrentAp;
import com.elranex.eap.domain.eap.StatCurrentSsid;
import com.elranex.eap.domain.eap.bean.ApMonitorInfo;

import java.util.List;

/**
 * 单个AP的缓存信息
 */
public class ApCacheEntry {

    private ApMonitorInfo   apMonitorInfo;
    private StatCurrentAp   apStat;
    private List<StatCurrentSsid>  ssids;
    /**
     * Once the entry is cached, later log batches for the same AP are appended into this same list
     * object in place.
     */
    private List<LogInfo>        logs;
    // 时间戳
    private long timestamp;

    public ApMonitorInfo getApMonitorInfo() {
        return apMonitorInfo;
    }

    public void setApMonitorInfo(ApMonitorInfo apMonitorInfo) {
        this.apMonitorInfo = apMonitorInfo;
    }

    public StatCurrentAp getApStat() {
        return apStat;
    }

    public void setApStat(StatCurrentAp apStat) {
        this.apStat = apStat;
    }

    public List<StatCurrentSsid> getSsids() {
        return ssids;
    }

    public void setSsids(List<StatCurrentSsid> ssids) {
        this.ssids = ssids;
    }

    public List<LogInfo> getLogs() {
        return logs;
    }

    public void setLogs(List<LogInfo> logs) {
        this.logs = logs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ApCacheEntry() {
    }

    public ApCacheEntry(ApMonitorInfo apMonitorInfo) {
        this.apMonitorInfo = apMonitorInfo;
    }

    /**
     * Only entries created this way carry a timestamp; updating an already cached entry leaves the
     * first timestamp unchanged.
     */
    public ApCacheEntry(ApMonitorInfo apMonitorInfo, StatCurrentAp apStat, List<StatCurrentSsid> ssids,
                        List<LogInfo> logs, long timestamp) {
        this.apMonitorInfo = apMonitorInfo;
        this.apStat = apStat;
        this.ssids = ssids;
        this.logs = logs;
        this.timestamp = timestamp;
    }

}
