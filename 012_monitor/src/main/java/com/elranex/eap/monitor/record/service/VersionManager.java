/*
 * Per-AP setting version operations keyed by apMac: stepping the current counter forward or back,
 * moving base up to it, creating, reading, listing and deleting records; VersionService implements
 * them.
 */
package com.elranex.eap.monitor.record.service;

import com.elranex.eap.domain.record.SettingVersion;

import java.util.List;

public interface VersionManager {
    void refreshVersion(String apMac);
    
    void decreaseCurrVersion(String apMac);
    
    void resetVersion(String apMac);
    
    void initVersion(SettingVersion sv, String apMac, Integer ver);
    
    SettingVersion getSettingVersion(String apMac);

    boolean deleteSettingVersion(String apMac);

    List<SettingVersion> getSettingVersions();

    void refreshVersion(SettingVersion sv);
}
