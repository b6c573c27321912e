/*
 * Declares one query for current SSID statistics across a list of AP MACs.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentSsid;

import java.util.List;

public interface StatCurSsidRepositoryCustom {
    List<StatCurrentSsid> getListOrderBy(List<String> apMacAll);
}
