/*
 * Sets the ledStatus field of every Ap document to the value of LedStatus.Site in a single
 * multi-document update. init looks up the mongoTemplate bean, which execute then uses.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.LedStatus;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class LedStatusCompatible extends UpgradeTask {
    private MongoTemplate mongoTemplate;

    public LedStatusCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        mongoTemplate = (MongoTemplate) WebApplicationContextHolder.getWebApplicationContext().getBean("mongoTemplate");
    }

    @Override
    public void execute() {
        // An empty Query matches all Ap documents, so records that already hold this value are
        // rewritten too.
        mongoTemplate.updateMulti(new Query(), new Update().set("ledStatus", LedStatus.Site.val), Ap.class);
    }
}
