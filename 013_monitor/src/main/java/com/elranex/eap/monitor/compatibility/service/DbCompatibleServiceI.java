/*
 * Contract for reading the stored database version and running install or restore compatibility
 * upgrades.
 */
package com.elranex.eap.monitor.compatibility.service;

import com.elranex.eap.domain.system.DbVersion;

public interface DbCompatibleServiceI {

    DbVersion getDbVersion();

    boolean isDbCompatibleWithController();

    int installCompatible();

    int restoreCompatible(String restoreDbVer);

}
