/*
 * Contract for reading the stored database version, deciding whether an upgrade is needed, and
 * running upgrade or restore migrations.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.system.DbVersion;

public interface DbCompatibilityService {
    DbVersion getDbVersion();
    boolean isUpgradeRequired();
    void upgradeDb();
    void restoreDb(String oldVersion);
}
