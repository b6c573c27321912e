/*
 * Turns off rate limiting and access control on every stored SSID and saves them all in one call.
 * init, run from the BaseMigration constructor, looks up the ssidRepository bean.
 */
package com.elranex.eap.monitor.compatibility.v203;

import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SsidRateLimitMigration extends BaseMigration{

    /**
     * Assigned in init, before field initializers run; it has no initializer, so the assignment
     * stays.
     */
    private SsidRepository ssidRepository;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public SsidRateLimitMigration(RunMode mode) {
        super(mode);
    }

    @Override
    public void execute() {
        boolean isFreshInstall = getMode().equals(RunMode.Install);
        // findAll's result is converted into a List for the emptiness check and the batch save.
        List<Ssid> list = CollectionUtil.toList(ssidRepository.findAll());
        if(!CollectionUtils.isEmpty(list)) {
            for (Ssid ssid : list) {
                // Each SSID gets its own RateLimit(false, 0L, 0L) instance rather than one shared
                // object.
                ssid.setRateLimit(new RateLimit(false, 0L, 0L));
                ssid.setAccessControl(false);
            }
            //批量保存
            ssidRepository.save(list);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        if(null != context) {
            // The bean is looked up by name, and the cast throws if that bean has another type.
            ssidRepository = (SsidRepository)context.getBean("ssidRepository");
        }else {
            logger.info("web application context is null");
        }
    }
}
