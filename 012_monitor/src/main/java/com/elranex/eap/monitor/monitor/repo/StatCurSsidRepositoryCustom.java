/*
 * Declares a site-scoped listing of current SSID statistics sorted by fields the caller supplies.
 */
package com.elranex.eap.monitor.monitor.repo;

import com.elranex.eap.domain.eap.StatCurrentSsid;

import java.util.List;

public interface StatCurSsidRepositoryCustom {

    public List<StatCurrentSsid> getListOrderBy(List<String> orders, String site);
}
