/*
 * Background job that refreshes setting records for a given list of APs and then advances the
 * stored version of every other AP. It sets flagKey as the thread's site before any service call
 * and clears it in a finally block, so the thread does not keep that site afterwards, even when a
 * refresh throws.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.context.SiteHolder;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

class RecordRefreshTask implements Runnable {
    
    final RecordService recordService;
    final String flagKey;
    final List aps;
    final String recordType;
    final Object value;
    
    RecordRefreshTask(RecordService rService, String key, List aps, String type, Object value) {
        this.recordService = rService;
        this.flagKey = key;
        this.aps = aps;
        this.recordType = type;
        this.value = value;
    }

    @Override
    public void run() {
        SiteHolder.setThreadSite(flagKey);
        try {

        Map<String, String> refreshedAps = new HashMap<>();
        // aps is a raw List cast to Ap elements; a null or empty list refreshes no records, so
        // every stored version gets advanced below.
        if(!CollectionUtils.isEmpty(aps)) {
            for(Ap ap : (List<Ap>) aps) {
                // The map acts as a set of refreshed MACs; duplicate MACs collapse into one entry,
                // though refreshRecord still runs for each.
                refreshedAps.put(ap.getMac(), ap.getMac());
                recordService.refreshRecord(ap.getMac(), recordType, value);
            }
        }

        //刷新未更改设备的version
        List<SettingVersion> versions = recordService.versionService.getSettingVersions();
        if(!CollectionUtils.isEmpty(versions)) {
            for(SettingVersion version : versions) {
                // Skipped because these APs were already handled by refreshRecord above, which is
                // why the record loop must run first.
                if(CommonUtils.isKeyInMap(version.getApMac(), refreshedAps)) {
                    continue;
                }
                recordService.versionService.refreshVersion(version.getApMac());
            }
        }
        } finally {
            SiteHolder.setThreadSite(null);
        }
    }
    
}
