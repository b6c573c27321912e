/*
 * Restores sites from a backup JSON array, saving each as a new record after clearing its ID and
 * unescaping its name with StringUtil.unescape. init must run first to fetch the repository.
 */
package com.elranex.eap.monitor.backup.impl.restoreCompatibility.command.v3.v300;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elranex.eap.domain.site.Site;
import com.elranex.eap.monitor.backup.impl.restoreCompatibility.RestoreCommand;
import com.elranex.eap.repo.site.SiteRepository;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteRestoreV302 extends RestoreCommand {
    private static final Logger logger = LoggerFactory.getLogger(SiteRestoreV302.class);

    private SiteRepository siteRepository;

    @Override
    protected void init() {
        this.siteRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(SiteRepository.class);
    }

    @Override
    public void restore(Object parser, Object[] params) throws IOException {
        logger.debug("SiteRestoreV302...");
        JsonParser jp = (JsonParser) parser;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Site s = jp.readValueAs(Site.class);
            // Clearing the ID makes the repository assign a fresh one on save instead of reusing
            // the ID stored in the file.
            s.setId(null);
            s.setSiteName(StringUtil.unescape(s.getSiteName()));
            siteRepository.save(s);
        }
    }
}
