/*
 * Declares map operations: listing, fetching by id, tracking the selected map with a phone-client
 * flag, adding, deleting, refreshing, and removal by site.
 */
package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.eap.Map;
import com.elranex.eap.domain.global.OperationResult;

import java.util.List;

public interface MapServiceI {

    List<Map> getMaps();

    Map getSelectMap();

    Map getMap(String mapId);

    boolean setSelectMap(String mapId, boolean isPhoneClient);

    Map addMap(Map map);

    OperationResult deleteMap(String mapId);

    OperationResult refreshMap(Map map);

    void deleteBySite();
}
