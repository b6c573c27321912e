/*
 * Turns off rate limiting and access control on every stored SSID. dbCompatible loads all SSIDs
 * through the custom repository interface, overwrites both settings on each in memory, and saves
 * the whole list in one call; init must have fetched the repository bean by name first.
 */
package com.elranex.eap.monitor.compatibility.command.V1;

import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.globalsetting.bean.RateLimit;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepositoryCustom;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

public class SsidV1ToV2 extends AbstractDbCompatible {

    private SsidRepository ssidRepository;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SsidV1ToV2(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void dbCompatible() {
        boolean restore = getOperationType().equals(OperationType.Install);
        // Cast to the custom interface for this findAll; the result passes through
        // CollectionUtil.toList before the emptiness check.
        List<Ssid> ssids = CollectionUtil.toList(((SsidRepositoryCustom) ssidRepository).findAll());
        if (!CollectionUtils.isEmpty(ssids)) {
            for (Ssid ssid : ssids) {
                // Each SSID gets a fresh RateLimit built from false and two zero long values,
                // replacing whatever was stored.
                ssid.setRateLimit(new RateLimit(false, 0L, 0L));
                ssid.setAccessControl(false);
            }
            // Nothing is written until every SSID has been changed; with no SSIDs no save happens.
            ssidRepository.save(ssids);
        }
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        if (null != webApplicationContext) {
            ssidRepository = (SsidRepository) webApplicationContext.getBean("ssidRepository");
        } else {
            logger.info("web application context is null");
        }
    }
}
