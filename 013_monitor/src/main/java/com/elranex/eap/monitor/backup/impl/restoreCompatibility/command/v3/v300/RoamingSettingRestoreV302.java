/*
 * Restores roaming settings from a backup JSON array, saving each element as read. "Default" is
 * filled in as the site when an entry has none. init must run before restore to fetch the
 * repository.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.roaming.document.RoamingSetting;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.roaming.repo.IRoamingSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoamingSettingRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(RoamingSettingRestoreV302.class);

    private IRoamingSettingRepository roamingSettingRepository;

    @Override
    protected void init() {
        this.roamingSettingRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(
                IRoamingSettingRepository.class);
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("RoamingSettingRestoreV302...");
        JsonParser jp = (JsonParser) parser;
        // The parser must be inside the array. Each nextToken moves to the next element and
        // END_ARRAY ends the loop.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            RoamingSetting rs = jp.readValueAs(RoamingSetting.class);
            if(null == rs.getSite()) {
                rs.setSite("Default");
            }

            roamingSettingRepository.save(rs);
        }
    }
}
