package com.elranex.eap.monitor.compatibility.repair;

import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Drops the legacy ssid index on (name, radioId); failures are ignored.
 */
public class SsidIndexFixer extends BaseMigration {
    /**
     * Also assigned in init from the web application context by type, so execute works without
     * autowiring as long as init runs first.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SsidIndexFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void execute() {
        logger.debug("ssid index compatible...");
        try {
            // name_1_radioId_1 is MongoDB's generated name for an ascending index on name then
            // radioId; dropping it when it is already gone throws, and the empty catch lets the
            // step run again without error.
            mongoTemplate.indexOps("ssid").dropIndex("name_1_radioId_1");
        } catch (Exception e) {
        }
    }

    @Override
    protected void init() {
        mongoTemplate = WebApplicationContextHolder.getWebApplicationContext().getBean(MongoTemplate.class);
    }
}
