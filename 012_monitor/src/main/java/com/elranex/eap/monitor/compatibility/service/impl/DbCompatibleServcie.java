/*
 * Keeps the database schema version in one DbVersion record with id "dbversion" and brings it up
 * to the version read from eap.properties. isUpgradeRequired compares the two; upgradeDb runs
 * Install-mode migrations from the stored version, and restoreDb runs Restore-mode migrations from
 * a version the caller supplies. Both then stamp the record with the current version, and
 * upgradeDb also refreshes each adopted AP's config version when any migration ran. The stamp is
 * written only after the migrations finish, so a migration that throws leaves the old version in
 * place and isUpgradeRequired keeps returning true.
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.monitor.compatibility.Migration;
import com.elranex.eap.monitor.compatibility.MigrationPlanner;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.compatibility.service.DbCompatibilityService;
import com.elranex.eap.monitor.monitor.service.ApService2;
import com.elranex.eap.monitor.record.service.VersionManager;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.util.LaunchInfoSender;
import com.elranex.eap.util.state.VersionUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component(value = "dbCompatibleService")
public class DbCompatibleServcie implements DbCompatibilityService {

    @Autowired
    private DbVersionRepository dbVersionRepository;

    @Autowired
    private VersionManager recordService;

    @Autowired
    private ApService2 apService;


    /**
     * Loaded once per instance; eapVersion reads from it, so this field must stay declared above
     * eapVersion to be initialized first.
     */
    private final Configuration eapConfiguration = ConfigurationLoader.load("eap.properties");

    private final String eapVersion = eapConfiguration.getProperty("eap.version");

    private static final Logger logger = LoggerFactory.getLogger(DbCompatibleServcie.class);

    @Override
    public DbVersion getDbVersion() {
        // Returns null when no version has been recorded yet.
        return dbVersionRepository.findOne("dbversion");
    }

    @Override
    public void upgradeDb() {
        // oldVersion stays null when no record exists, so migrations are planned from no known
        // version, and a new record with the fixed id is prepared for the save below.
        String oldVersion = null;
        DbVersion dbVersion = getDbVersion();
        if (dbVersion != null) {
            oldVersion = dbVersion.getDbVersion();
        } else {
            dbVersion = new DbVersion();
            dbVersion.setId("dbversion");
        }
        boolean shouldRefreshConfig = runUpgrades(RunMode.Install, oldVersion);

        dbVersion.setDbVersion(eapVersion);
        dbVersionRepository.save(dbVersion);

        // Runs only when at least one migration ran; each adopted AP's config version is refreshed
        // by MAC through VersionManager, and a null or empty AP list is skipped.
        if (shouldRefreshConfig) {
            List<Ap> adoptAps = apService.getAdoptAps();
            if (!CollectionUtils.isEmpty(adoptAps)) {
                for (Ap ap : adoptAps) {
                    logger.debug("refresh config version for mac: {}", ap.getMac());
                    recordService.refreshVersion(ap.getMac());
                }
            }
        }
    }

    @Override
    public void restoreDb(String oldVersion) {
        runUpgrades(RunMode.Restore, oldVersion);
        //恢复后更新DbVersion为当前版本
        DbVersion dbVersion = getDbVersion();
        if (dbVersion == null) {
            dbVersion = new DbVersion();
            dbVersion.setId("dbversion");
        }
        dbVersion.setDbVersion(eapVersion);
        dbVersionRepository.save(dbVersion);
    }


    /**
     * 执行迁移任务, 有任务执行时返回true
     */
    private boolean runUpgrades(RunMode runMode, String oldVersion) {
        // The planner picks the migrations from the mode and starting version; they run in list
        // order, between the launch messages, and this returns true only if the list was
        // non-empty.
        List<Migration> tasks = MigrationPlanner.buildTasks(runMode, oldVersion);
        if (!CollectionUtils.isEmpty(tasks)) {
            LaunchInfoSender.send(LaunchInfoBean.InfoType.MSG, "Upgrading the database...");
            LaunchInfoSender.send(LaunchInfoBean.InfoType.MSG, "Please DO NOT close the controller during this process");
            for (Migration migration : tasks) {
                migration.execute();
            }
            LaunchInfoSender.send(LaunchInfoBean.InfoType.MSG, "Database upgraded");
            return true;
        } else {
            logger.info("no need to compatible db.");
            return false;
        }

    }

    @Override
    public boolean isUpgradeRequired() {
        DbVersion dbVersion = dbVersionRepository.findOne("dbversion");
        if (dbVersion == null) {
            // A missing record counts as needing an upgrade, which matches upgradeDb creating the
            // record in that case.
            return true;
        } else {
            return VersionUtil.isLower(dbVersion.getDbVersion(), eapVersion);
        }
    }
}
