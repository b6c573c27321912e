/*
 * Stores one SettingVersion per AP MAC and wraps its current counter within 1..65533. The
 * apMac-based updates look the record up first and do nothing when none exists; initVersion
 * creates one instead.
 */
package com.elranex.eap.monitor.record.service.impl;

import com.elranex.eap.domain.record.SettingVersion;
import com.elranex.eap.monitor.record.repo.VersionRepository;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.common.CollectionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("versionService")
public class VersionService implements VersionManager, VersionServiceI {

    private static final Logger log = LoggerFactory.getLogger(VersionService.class);

    @Autowired
    private VersionRepository versionRepository;
    
    /**
     * Wrap point for the current counter: refreshing from 65533 gives 1, and decreasing from 1
     * gives 65533.
     */
    private final int maxVersion = 65533;

    @Override
    public void refreshVersion(String apMac) {
        SettingVersion sv = versionRepository.findByApMac(apMac);
        if(sv != null) {
            // Modulo then +1 keeps the result in 1..maxVersion: 5 becomes 6, 65533 becomes 1.
            sv.setCurrent((sv.getCurrent()% maxVersion + 1));
            versionRepository.save(sv);
        }
    }
    
    @Override
    public void decreaseCurrVersion(String apMac) {
        SettingVersion sv = versionRepository.findByApMac(apMac);
        if(sv != null) {
            int curVersion = sv.getCurrent() - 1;
            log.debug("current version: {}", curVersion);
            // Reverses the wrap in refreshVersion: current 1 gives 0, which becomes 65533.
            if(curVersion <= 0) {
                curVersion += maxVersion;
            }
            sv.setCurrent(curVersion);
            versionRepository.save(sv);
        }
    }

    @Override
    public void resetVersion(String apMac) {
        SettingVersion sv = versionRepository.findByApMac(apMac);
        if(sv != null) {
            sv.setBase(sv.getCurrent());
            versionRepository.save(sv);
        }
    }

    @Override
    public void initVersion(SettingVersion sv, String apMac, Integer ver) {
        // An existing record only gets its base replaced; its current value is kept.
        if(sv != null) {
            sv.setBase(ver);
        } else {
            // A new record gets ver plus the value refreshVersion would step ver to, e.g. 10 gives
            // 11 and 65533 gives 1.
            sv = new SettingVersion(apMac, ver, (ver % maxVersion + 1));
        }
        versionRepository.save(sv);
    }

    @Override
    public SettingVersion getSettingVersion(String apMac) {
        SettingVersion sv = versionRepository.findByApMac(apMac);
        return sv;
    }

    @Override
    public boolean deleteSettingVersion(String apMac) {
        SettingVersion sv = versionRepository.findByApMac(apMac);
        if(sv != null) {
            versionRepository.delete(sv);
        }
        // True whether or not a record was found and deleted.
        return true;
    }

    @Override
    public List<SettingVersion> getSettingVersions() {
        return CollectionUtil.toList(versionRepository.findAll());
    }

    @Override
    public void refreshVersion(SettingVersion sv) {
        // Saves the caller's object as is, without stepping current; null is ignored.
        if(sv != null) {
            versionRepository.save(sv);
        }
    }
}
