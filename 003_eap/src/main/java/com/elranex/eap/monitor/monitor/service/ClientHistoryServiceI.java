/*
 * Declares client-history operations on top of generic filtering: listing, appending entries,
 * removal by site, and lookup of the latest history for an AP name and remote value.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.ClientHistory;
import com.elranex.eap.service.FilterServiceI;

import java.util.List;

public interface ClientHistoryServiceI extends FilterServiceI<ClientHistory> {

    List<ClientHistory> getAll();

    void addHistory(ClientHistory clientHistory);

    void deleteBySite();

    ClientHistory getLatestHistory(String apName, String remoteS);
}
