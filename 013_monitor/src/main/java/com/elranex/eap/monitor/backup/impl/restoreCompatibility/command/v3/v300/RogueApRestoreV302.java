/*
 * Restores rogue AP records from a backup JSON array by reading each element and saving it
 * unchanged through the rogue repository. The repository bean is fetched in init, which must run
 * before restore.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.eap.RogueAp;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.monitor.repo.RogueRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RogueApRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(RogueApRestoreV302.class);

    private RogueRepository rogueRepository;

    @Override
    protected void init() {
        this.rogueRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(RogueRepository.class);
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("RogueApRestoreV302...");
        JsonParser jp = (JsonParser) parser;
        // Each element is saved as read, with no defaults filled in, unlike the site or roaming
        // restores.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            RogueAp r = jp.readValueAs(RogueAp.class);
            rogueRepository.save(r);
        }
    }
}
