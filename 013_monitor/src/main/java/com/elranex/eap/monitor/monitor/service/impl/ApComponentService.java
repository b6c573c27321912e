/*
 * Stores each AP's reported component versions by MAC, together with a capped copy limited to the
 * components and maximums in ComponentConfig. refreshComponentInfo writes both maps, and it
 * replaces, creates or deletes the record. Readers look the record up by MAC and return the capped
 * map or one of its entries. Lookups with a MAC rejected by StringUtil.isNull return null.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.configuration.ComponentConfig;
import com.elranex.eap.domain.data.eap.ApComponent;
import com.elranex.eap.monitor.monitor.repo.ApComponentRepository;
import com.elranex.eap.monitor.monitor.service.ApComponentServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.common.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

@KeepClass
public class ApComponentService implements ApComponentServiceI {

    @Autowired
    private ApComponentRepository componentRepo;

    @Override
    public ApComponent getComponentInfo(String mac) {
        return componentRepo.findByMac(mac);
    }

    @Override
    public Map<String,Integer> getRealComponent(String mac){
        if (StringUtil.isNull(mac)) {
            return null;
        }

        ApComponent component = componentRepo.findByMac(mac);
        // Returns the capped map, not the reported one; returns null when the record or its map is
        // missing.
        if (component != null && component.getRealComponents() != null) {
            return component.getRealComponents();
        }

        return null;
    }

    @Override
    public Integer getRealComponentVersion(String mac,String component){
        if (StringUtil.isNull(mac)) {
            return null;
        }

        ApComponent componentInfo = componentRepo.findByMac(mac);
        if (componentInfo != null && componentInfo.getRealComponents() != null) {
            // Also null when the component was not reported or is not listed in ComponentConfig,
            // since capping drops those.
            return componentInfo.getRealComponents().get(component);
        }

        return null;
    }

    @Override
    public void refreshComponentInfo(String mac, String version, Map<String, Integer> components) {
        if (StringUtil.isNull(mac)) {
            return;
        }

        ApComponent apComponent = componentRepo.findByMac(mac);
        // Same four cases as the channel store: empty input with no record does nothing, empty
        // input with a record deletes it, and otherwise the record is created or overwritten.
        if (apComponent == null && CollectionUtils.isEmpty(components)) {
            return;
        }

        if (apComponent == null && !CollectionUtils.isEmpty(components)) {
            apComponent = new ApComponent();
        } else if (apComponent != null && CollectionUtils.isEmpty(components)) {
            componentRepo.delete(apComponent);
            return;
        }

        apComponent.setMac(mac);
        apComponent.setVersion(version);
        // Both maps are kept: the raw report as sent, and its capped version, which the getters
        // return.
        apComponent.setReportComponents(components);
        apComponent.setRealComponents(capComponents(components));
        componentRepo.save(apComponent);
    }

    /**
     * Keeps only known components, each capped at its configured limit.
     */
    private Map<String, Integer> capComponents(Map<String, Integer> reportComponents) {
        Map<String, Integer> realComponents = new HashMap<>();

        Map<String, Integer> componentLimitMap = ComponentConfig.getLimits();
        if (!CollectionUtils.isEmpty(reportComponents)) {
            for (String component : reportComponents.keySet()) {
                // With a limit of 4, a reported 6 is stored as 4 and a reported 2 stays 2; a
                // component absent from the limits is dropped.
                if (componentLimitMap.containsKey(component)) {
                    int limit = componentLimitMap.get(component);
                    int cap = Math.min(reportComponents.get(component), limit);
                    realComponents.put(component, cap);
                }
            }
        }
        return realComponents;
    }

    @Override
    public void deleteComponentInfo(String mac) {
        // A MAC with no record is a no-op.
        if (StringUtil.isNull(mac)) {
            return;
        }

        ApComponent apComponent = componentRepo.findByMac(mac);
        if (apComponent != null) {
            componentRepo.delete(apComponent);
        }
    }
}
