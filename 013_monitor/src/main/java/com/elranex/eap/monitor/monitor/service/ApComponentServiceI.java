package com.elranex.eap.monitor.monitor.service;

import com.elranex.eap.domain.data.eap.ApComponent;

import java.util.Map;

/**
 * Components (name to version) that each AP reports, stored per AP MAC.
 */
public interface ApComponentServiceI {

    ApComponent getComponentInfo(String mac);

    Map<String, Integer> getRealComponent(String mac);

    Integer getRealComponentVersion(String mac, String component);

    void refreshComponentInfo(String mac, String version, Map<String, Integer> components);

    void deleteComponentInfo(String mac);
}
