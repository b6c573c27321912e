/*
 * Keeps one DbVersion record, with id "dbversion", in line with the software version read from
 * eap.properties. installCompatible reads the stored version, which is null when no record exists,
 * and runs the commands CompatibleSelector returns for Install and that version. It then writes
 * the software version, and if any command ran it refreshes the config version of each adopted AP.
 * restoreCompatible does the same for a restored file's version but skips the AP refresh.
 * isDbCompatibleWithController treats a missing record as compatible.
 */
package com.elranex.eap.monitor.compatibility.service.impl;

import com.elranex.eap.configuration.Configuration;
import com.elranex.eap.configuration.ConfigurationLoader;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.system.DbVersion;
import com.elranex.eap.monitor.compatibility.CompatibleCommand;
import com.elranex.eap.monitor.compatibility.CompatibleSelector;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.compatibility.repo.DbVersionRepository;
import com.elranex.eap.monitor.compatibility.service.DbCompatibleServiceI;
import com.elranex.eap.monitor.monitor.service.ApServiceI;
import com.elranex.eap.monitor.record.service.VersionServiceI;
import com.elranex.eap.util.system.CompatibleUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("dbCompatibleService")
public class DbCompatibleServcie implements DbCompatibleServiceI {

	@Autowired
	private DbVersionRepository dbVersionRepo;
	
	@Autowired
    private VersionServiceI versionService;

    @Autowired
    private ApServiceI apService;
	
	/**
	 * Field initializers run in the order written, so conf must stay above softVersion; if they
	 * were swapped, softVersion would read from a null conf.
	 */
	private final Configuration conf = ConfigurationLoader.load("eap.properties");

    private final String softVersion = conf.getProperty("eap.version");
    
    private Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public DbVersion getDbVersion() {
		DbVersion dbVersion = dbVersionRepo.findOne("dbversion");
		return dbVersion;
	}

	@Override
	public void installCompatible() {
		// Stays null when no record exists, and that null is what the selector receives for a
		// database that has no version yet.
		String compareVersion = null;
		
		
		DbVersion dbVersion = getDbVersion();
		if (dbVersion != null) {
			compareVersion = dbVersion.getDbVersion();
		} else {
			dbVersion = new DbVersion();
			dbVersion.setId("dbversion");
		}
		
		boolean dbChanged = compatible(OperationType.Install, compareVersion);
		
		// The version is written only after every command has returned; if a command throws, the
		// exception escapes before the save and the stored version stays as it was.
		dbVersion.setDbVersion(softVersion);
		dbVersionRepo.save(dbVersion);

        // dbChanged is true only when the selector returned at least one command, so a run with
        // nothing to migrate does not refresh any AP.
        if (dbChanged) {
            List<Ap> adoptAps = apService.getAdoptAps();
            if (!CollectionUtils.isEmpty(adoptAps)) {
                for (Ap ap : adoptAps) {
                    logger.debug("refresh config version for mac : " + ap.getMac());
					versionService.refreshVersion(ap.getMac());
				}
			}
        }

    }

	@Override
	public void restoreCompatible(String fileVersion) {
		// Commands are chosen from the version of the restored file, not the stored record; the
		// record is then overwritten with the current software version whatever value it held.
		compatible(OperationType.Restore, fileVersion);
		
		DbVersion dbVersion = getDbVersion();
		if (dbVersion == null) {
            dbVersion = new DbVersion();
            dbVersion.setId("dbversion");
        }
		dbVersion.setDbVersion(softVersion);
		dbVersionRepo.save(dbVersion);
	}
	
	/**
	 * Runs the commands in the order the list gives them. It returns true only for a non-empty
	 * list; for null or empty it logs and returns false.
	 */
	private boolean compatible(OperationType compatibleType, String compareVersion) {
		List<CompatibleCommand> ccList;
		ccList = CompatibleSelector.getCommand(compatibleType, compareVersion);
		if (!CollectionUtils.isEmpty(ccList)) {
			for (CompatibleCommand cc : ccList) {
				cc.dbCompatible();
			}
			return true;
		}
		logger.info("no need to compatible db.");
		return false;
	}

    @Override
    public boolean isDbCompatibleWithController() {
        DbVersion version = dbVersionRepo.findOne("dbversion");
        if (version == null) {
            // A database with no version record is reported as compatible without calling
            // CompatibleUtil.
            return true;
        }
        String dbVer = version.getDbVersion();
        return CompatibleUtil.isCompatible(dbVer, softVersion);
    }
	
}
