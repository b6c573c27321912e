/*
 * Restores the SSH setting from one JSON object rather than an array. It fills in "Default" for a
 * missing site and "ssh" for a missing key before saving, and init must run first.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.elranex.eap.domain.globalsetting.SshSetting;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.monitor.globalsetting.repo.SshSettingRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(SshRestoreV302.class);

    private SshSettingRepository sshSettingRepository;
    @Override
    protected void init() {
        this.sshSettingRepository = WebApplicationContextHolder.getWebApplicationContext()
                .getBean(SshSettingRepository.class);
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("SshRestoreV302...");
        JsonParser jp = (JsonParser) parser;
        // Reads exactly one value at the parser's current position; unlike the other restore
        // commands, there is no loop up to END_ARRAY.
        SshSetting ss = jp.readValueAs(SshSetting.class);
        if (null == ss.getSite()) {
            ss.setSite("Default");
        }
        if (ss.getKey() == null) {
            ss.setKey("ssh");
        }

        sshSettingRepository.save(ss);
    }
}
