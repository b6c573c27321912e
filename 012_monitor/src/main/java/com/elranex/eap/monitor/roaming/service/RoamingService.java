/*
 * Contract for roaming handling: processing roaming info a device reports, reacting to old versus
 * new wireless parameters, clearing timed-out roaming clients or a bssid's roaming info, and
 * reading neighbour lists.
 */
package com.elranex.eap.monitor.roaming.service;

import com.elranex.eap.domain.eap.bean.WirelessParam;
import com.elranex.eap.domain.roaming.document.ApNeighborList;
import com.elranex.eap.domain.roaming.json.ReportedRoamingInfo;

import java.util.List;

public interface RoamingService {

    void handleReportedRoamingInfo(String mac, ReportedRoamingInfo roamingInfo);

    void handleChannelChange(String mac, WirelessParam oldWirelessBasic2G, WirelessParam wirelessBasic2G);

    void clearTimeoutRoamingClients();

    void clearApRoamingInfo(String bssid, boolean isStatus);

    ApNeighborList getApNeighborListByMac(String mac);

    /**
     * The parameter is named bssid although the method name says the lookup is by mac.
     */
    List<ApNeighborList> getApNeighborListsByMac(String bssid);
}
