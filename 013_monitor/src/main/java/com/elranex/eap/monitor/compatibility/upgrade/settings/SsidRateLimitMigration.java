/*
 * Turns off rate limiting and access control on every stored SSID and saves them back in one
 * batch; init must run first to take the SSID repository from the web application context.
 */
package com.elranex.eap.monitor.compatibility.upgrade.settings;

import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SsidRateLimitMigration extends UpgradeTask {
    @Override
    protected void init() {
        WebApplicationContext ctx = WebApplicationContextHolder.getWebApplicationContext();
        if (null != ctx) {
            ssidRepository = (SsidRepository) ctx.getBean("ssidRepository");
        } else {
            logger.info("web application context is null");
        }
    }


    public SsidRateLimitMigration(CompatContext context) {
        super(context);
    }

    @Override
    public void execute() {
        List<Ssid> ssids = CollectionUtil.toList(ssidRepository.findAll());
        // A null or empty list means nothing is saved.
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                // Every SSID gets a new RateLimit(false, 0L, 0L) and access control off, whatever
                // it had before, so running this task again gives the same result.
                ssid.setRateLimit(new RateLimit(false, 0L, 0L));
                ssid.setAccessControl(false);
            }

            ssidRepository.save(ssids);
        }
    }


    private SsidRepository ssidRepository;
    private static final Logger logger = LoggerFactory.getLogger(SsidRateLimitMigration.class);
}
