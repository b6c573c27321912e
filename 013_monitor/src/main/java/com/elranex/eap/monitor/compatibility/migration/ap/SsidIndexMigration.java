/*
 * Upgrade task that drops the index named name_1_radioId_1 from the ssid MongoDB collection. init
 * assigns the MongoTemplate field directly, by type, from the web application context. execute
 * then tries the drop and swallows any exception, so a missing index or a failed drop does not
 * stop the upgrade.
 */
package com.elranex.eap.monitor.compatibility.migration.ap;

import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.IndexOperations;

public class SsidIndexMigration extends UpgradeTask {

    @Autowired
    private MongoTemplate mongoTemplate;

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public SsidIndexMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        logger.debug("ssid index compatible...");
        try {
            IndexOperations io = mongoTemplate.indexOps("ssid");
            // MongoDB's default naming for an ascending compound index on name and radioId.
            String idxName = "name_1_radioId_1";
            io.dropIndex(idxName);
        } catch (Exception e) {
            // yes, ignore
        }
    }

    @Override
    protected void init() {
        mongoTemplate = WebApplicationContextHolder.getWebApplicationContext().getBean(MongoTemplate.class);
    }
}
