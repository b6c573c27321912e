package com.elranex.eap.monitor.roaming.service;

import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.roaming.json.issue.IssuedApNeighborList;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;

import java.util.List;

/**
 * Fast roaming: the neighbor lists and roaming clients the APs report, and the neighbor lists
 * issued back to them.
 */
public interface IRoamingService {

    void handleReportedRoamingInfo(String deviceId, ReportedRoamingInfo roamingInfo);

    void handleChannelChange(String deviceId, WirelessParam wirelessInfo2G, WirelessParam wirelessInfo5G);

    /**
     * Clears the roaming data of one AP; reGetNeighbor asks for its neighbor list again.
     */
    void clearApRoamingInfo(String mac, boolean reGetNeighbor);

    void clearTimeoutRoamingClients();

    /**
     * Clears the roaming data of the listed APs of a site.
     */
    void clearApListRoamingInfo(List<String> macList, String site, boolean reGetNeighbor);

    List<IssuedApNeighborList> generateIssuedApNeighborLists(String apMac);
}
