/*
 * Copies two values for adopted APs from the DeviceMisc additional-properties map into typed
 * DeviceMisc fields: support_lag as a Boolean and customizeRegion as an Integer. APs without
 * DeviceMisc are skipped, and all adopted APs are saved back together. init must run first so the
 * repository fetched by bean name is set.
 */
package com.elranex.eap.monitor.compatibility.devicemisc;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DeviceMiscPropertyFixer extends BaseMigration {

    private ApRepository apRepository;
    /**
     * The two keys use different naming styles; each must match the stored property key exactly
     * for its value to be copied.
     */
    private final String supportLagKey = "support_lag";
    private final String customizeRegionKey = "customizeRegion";

    private Logger logger = LoggerFactory.getLogger(getClass());

    public DeviceMiscPropertyFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        apRepository = (ApRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("apRepository");
    }

    @Override
    public void execute() {
        List<Ap> aps = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                DeviceMisc deviceMisc = ap.getDeviceMisc();
                if (deviceMisc != null) {
                    Map<String, Object> properties = deviceMisc.getAdditionalProperties();
                    // A missing or null entry leaves the typed field unchanged; a present value of
                    // another type makes the cast throw ClassCastException before anything is
                    // saved.
                    if (properties.get(supportLagKey) != null) {
                        logger.debug("v240 adjust deviceMisc.supportLag");
                        deviceMisc.setSupportLag((Boolean) properties.get(supportLagKey));
                    }
                    if (properties.get(customizeRegionKey) != null) {
                        logger.debug("v240 adjust deviceMisc.customizeRegion");
                        deviceMisc.setCustomizeRegion((Integer) properties.get(customizeRegionKey));
                    }
                }
            }
            apRepository.save(aps);
        }
    }
}
