/*
 * Upgrade task that copies two values from each adopted AP's DeviceMisc additional-properties map
 * into its dedicated supportLag and customizeRegion fields. init must run first to fetch the AP
 * repository bean. execute loads all adopted APs and skips those without a DeviceMisc. Each value
 * is copied only when its key is present, and the full list is saved in one call.
 */
package com.elranex.eap.monitor.compatibility.migration.device;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DeviceMiscPropertiesMigration extends UpgradeTask {

    private ApRepository apRepository;

    /**
     * Keys read from the additional-properties map; their values are copied but the keys are not
     * removed from the map.
     */
    private static final String SUPPORT_LAG_KEY = "support_lag";
    private static final String CUSTOMIZE_REGION_KEY = "customizeRegion";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public DeviceMiscPropertiesMigration(CompatContext context) {
        super(context);
    }

    @Override
    protected void init() {
        apRepository = (ApRepository) WebApplicationContextHolder.getWebApplicationContext().getBean("apRepository");
    }

    @Override
    public void execute() {
        List<Ap> adoptedAps = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptedAps)) {
            for (Ap ap : adoptedAps) {
                DeviceMisc deviceMisc = ap.getDeviceMisc();
                if (deviceMisc != null) {
                    // An absent or null key leaves its field untouched. A value that is not a
                    // Boolean or an Integer respectively fails its cast with ClassCastException.
                    Map<String, Object> additional = deviceMisc.getAdditionalProperties();

                    if (additional.get(SUPPORT_LAG_KEY) != null) {
                        logger.debug("v240 adjust deviceMisc.supportLag");
                        deviceMisc.setSupportLag((Boolean) additional.get(SUPPORT_LAG_KEY));
                    }
                    if (additional.get(CUSTOMIZE_REGION_KEY) != null) {
                        logger.debug("v240 adjust deviceMisc.customizeRegion");
                        deviceMisc.setCustomizeRegion((Integer) additional.get(CUSTOMIZE_REGION_KEY));
                    }
                }
            }

            // Every adopted AP is saved, changed or not.
            apRepository.save(adoptedAps);
        }

    }

}
