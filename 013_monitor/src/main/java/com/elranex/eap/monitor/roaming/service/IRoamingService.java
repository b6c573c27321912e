package com.elranex.eap.monitor.roaming.service;

import java.util.List;

/**
 * Fast roaming: clears the neighbor lists and roaming clients the APs report.
 */
public interface IRoamingService {

    /**
     * Clears the roaming data of one AP; reGetNeighbor asks for its neighbor list again.
     */
    void clearApRoamingInfo(String mac, boolean reGetNeighbor);

    /**
     * Clears the roaming data of the listed APs of a site.
     */
    void clearApListRoamingInfo(List<String> macList, String site, boolean reGetNeighbor);
}
