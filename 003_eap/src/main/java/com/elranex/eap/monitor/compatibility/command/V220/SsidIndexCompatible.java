/*
 * Drops the index named name_1_radioId_1 from the ssid collection through MongoTemplate. init
 * fetches the MongoTemplate from the web application context by type, and dbCompatible needs it to
 * have run first.
 */
package com.elranex.eap.monitor.compatibility.command.V220;

import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

/**   
*
* @description: 删除ssid无效索引兼容
*/
public class SsidIndexCompatible extends AbstractDbCompatible {
    
    @Autowired
    private MongoTemplate mongoTemplate;
    
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public SsidIndexCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        logger.debug("ssid index compatible...");
        // Every exception from the drop is caught and ignored, for example when the index no
        // longer exists, so this step never stops the caller.
        try {
            mongoTemplate.indexOps("ssid").dropIndex("name_1_radioId_1");
        } catch (Exception e) {
        }
    }

    @Override
    protected void init() {
        // The field is assigned here by a lookup by type, and this value replaces whatever the
        // @Autowired field held before.
        mongoTemplate = WebApplicationContextHolder.getWebApplicationContext().getBean(MongoTemplate.class);
    }

}
