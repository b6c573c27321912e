/*
 * Resets the mail report and remote log server fields of the stored log setting to fixed values
 * during the upgrade. init takes the mongoTemplate bean from the web application context. execute
 * issues one updateMulti on LogSetting documents whose key is "log", so documents with other keys
 * are left alone and fields not listed keep their values.
 */
package com.elranex.eap.monitor.compatibility.v310;

import com.elranex.eap.domain.globalsetting.LogSetting;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.network.address.subnet.IpUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class LogSettingCompatible extends UpgradeTask {
    private MongoTemplate mongoTemplate;
    private static final Logger log = LoggerFactory.getLogger(LogSettingCompatible.class);

    public LogSettingCompatible(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        ApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        mongoTemplate = (MongoTemplate) ctx.getBean("mongoTemplate");
    }

    /**
     * Resets the mail and log server fields of the "log" setting documents.
     */
    @Override
    public void execute() {
        log.info("Upgrading log setting repo to V3.1.0 ...");
        mongoTemplate.updateMulti(new Query(Criteria.where("key").is("log")),
                new Update()
                        .set("autoMailEnable", false)
                        .set("fromAddress", null)
                        .set("toAddress", null)
                        .set("server", null)
                        .set("sslEnable", false)
                        .set("port", 25)
                        .set("authEnable", false)
                        .set("userName", null)
                        .set("password", null)
                        .set("timeMode", null)
                        .set("fixationTimeH", 0)
                        .set("fixationTimeM", 0)
                        .set("periodTime", null)
                        .set("logClientDetailAMF", null)
                        .set("serverEnable", false)
                        .set("logServerIp", IpUtil.toIp("0.0.0.0"))
                        .set("logServerPort", 514)
                        .set("logClientDetailLS", false),
                LogSetting.class);
    }
}
