/*
 * Brings stored database contents up to the running product version. installCompatible and
 * restoreCompatible each pass a context and a starting version to runSteps, which executes the
 * matching registry steps; when any step ran, the version document with id "dbversion" is set to
 * ProductInfo.version and saved. Each then reads that document again and returns 0 when it matches
 * the product version, otherwise -1. isDbCompatibleWithController only checks the stored version
 * and writes nothing.
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.constants.ProductInfo;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.CompatibilityRegistry;
import com.elranex.eap.monitor.compatibility.CompatibilityStep;
import com.elranex.eap.monitor.compatibility.DbVersionChecker;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.util.LaunchInfoReporter;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("dbCompatibleService")
@KeepClass
public class DbCompatibleServcie implements DbCompatibleServiceI {

    @Autowired
    private DbVersionRepository dbVersionRepo;

    /**
     * versionService and apService are set only through setters, and installCompatible
     * dereferences both once steps have run.
     */
    private VersionServiceI versionService;

    private ApServiceI apService;

    public void setDbVersionRepo(DbVersionRepository dbVersionRepo) {
        this.dbVersionRepo = dbVersionRepo;
    }

    public void setVersionService(VersionServiceI versionService) {
        this.versionService = versionService;
    }

    public void setApService(ApServiceI apService) {
        this.apService = apService;
    }

    private static final Logger logger = LoggerFactory
        .getLogger(DbCompatibleServcie.class);

    @Override
    public DbVersion getDbVersion() {
        return dbVersionRepo.findOne("dbversion");
    }

    @Override
    public int installCompatible() {
        // A missing version document leaves currentVersion null, and that is what findSteps
        // receives for a fresh database; a new document with the fixed id is prepared so it can be
        // saved afterwards.
        String currentVersion = null;
        DbVersion dbVersion = this.getDbVersion();
        if (dbVersion != null) {
            currentVersion = dbVersion.getDbVersion();
        } else {
            dbVersion = new DbVersion();
            dbVersion.setId("dbversion");
        }

        if (runSteps(CompatContext.Install, currentVersion)) {
            logger.info("Updated db version to {}",
                ProductInfo.version);
            dbVersion.setDbVersion(ProductInfo.version);
            dbVersionRepo.save(dbVersion);

            // refresh the config version of every adopted ap as the db
            // version changed
            List<Ap> adoptedAllAps = apService.getAdoptAps();
            if (!CollectionUtils.isEmpty(adoptedAllAps)) {
                for (Ap ap : adoptedAllAps) {
                    logger.debug("refresh config version for mac {}",
                        ap.getMac());
                    versionService.refreshVersion(ap.getMac());
                }
            }
        }
        // Example: no steps found and the stored version already equal to ProductInfo.version
        // gives 0; no steps and no document gives -1, because nothing was saved.
        if (this.isDbVersionCurrent()) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int restoreCompatible(String restoreDbVer) {
        // Steps are chosen from the version the restored data came from, not from the stored
        // document; that document is read only after the steps ran, and a new one is made if it is
        // missing.
        if (runSteps(CompatContext.Restore, restoreDbVer)) {
            logger.info("Updated db version to {}",
                ProductInfo.version);
            DbVersion dbVersion = this.getDbVersion();
            if (dbVersion == null) {
                logger.error("Failed to find dbVersion");
                dbVersion = new DbVersion();
                dbVersion.setId("dbversion");
            }
            dbVersion.setDbVersion(ProductInfo.version);
            dbVersionRepo.save(dbVersion);
        }
        if (this.isDbVersionCurrent()) {
            return 0;
        } else {
            return -1;
        }
    }

    private boolean runSteps(CompatContext compatContext,
                             String currentVersion) {
        // Steps run in the order the registry returns them; an exception from any step leaves this
        // method, so no version is saved and the caller never reaches its return check.
        List<CompatibilityStep> steps = CompatibilityRegistry.findSteps(
            compatContext, currentVersion);
        // A null or empty step list sends nothing to the launch display and returns false, which
        // leaves the stored version untouched.
        if (!CollectionUtils.isEmpty(steps)) {
            LaunchInfoReporter.report(InfoType.MSG,
                "Upgrading the database...");
            LaunchInfoReporter
                .report(
                    InfoType.MSG,
                    "Please DO NOT close the controller during this process");
            logger.info(
                "Upgrading the database, please DO NOT close the controller during this process");
            for (CompatibilityStep step : steps) {
                step.execute();
            }
            LaunchInfoReporter.report(InfoType.MSG,
                "Database upgraded");
            logger.info("Database upgraded");
            return true;
        } else {
            logger.info("no need to compatible db.");
            return false;
        }
    }

    @Override
    public boolean isDbCompatibleWithController() {
        DbVersion dbVersion = dbVersionRepo
            .findOne("dbversion");
        // no stored db version: skip the check and report compatible
        if (dbVersion == null) {
            return true;
        } else {
            return DbVersionChecker.isCompatible(dbVersion.getDbVersion());
        }
    }

    /**
     * Returns true only when the stored version string equals ProductInfo.version; a missing
     * document or a different value logs an error and returns false.
     */
    private boolean isDbVersionCurrent() {
        DbVersion version = this.getDbVersion();
        if (version == null) {
            logger.error("Failed to find data version in DB");
            return false;
        } else if (Objects.equals(version.getDbVersion(),
            ProductInfo.version)) {
            return true;
        } else {
            logger
                .error(
                    "Data version in DB is not correct, may be your software is not compatible!");
            return false;
        }
    }
}
