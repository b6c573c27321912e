/*
 * Migration step that deletes every record in the region repository with no run-mode check, so it
 * acts in every mode and leaves the collection empty.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.RegionRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete original region data.
 */
public class RegionUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);
    private RegionRepository regionRepository;

    public RegionUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        this.regionRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(RegionRepository.class);
    }

    @Override
    public void execute() {
        // Unconditional delete; a second run simply finds nothing to remove. It depends on init
        // having set the repository.
        regionRepository.deleteAll();
    }
}
