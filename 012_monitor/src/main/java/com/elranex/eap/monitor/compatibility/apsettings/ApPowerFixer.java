/*
 * Moves radio power limits for adopted APs out of the DeviceMisc additional-properties map into
 * its typed min and max fields for the 2G and 5G radios. It then rebuilds DeviceMisc from the AP's
 * two radio objects when the AP has no power limit at all. init must run before execute so the
 * repository fetched by bean name is set. All adopted APs are saved back together, changed or not.
 */
package com.elranex.eap.monitor.compatibility.apsettings;

import com.elranex.eap.builder.SettingObjectCoverter;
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

public class ApPowerFixer extends BaseMigration {

    private static Logger logger = LoggerFactory.getLogger(ApPowerFixer.class);
    private ApRepository apRepository;
    /**
     * Map keys read from the DeviceMisc additional properties; each one feeds exactly one typed
     * setter in execute.
     */
    private final String minPower2GKey = "minPower2G";
    private final String maxPower2GKey = "maxPower2G";
    private final String minPower5GKey = "minPower5G";
    private final String maxPower5GKey = "maxPower5G";

    public ApPowerFixer(RunMode runMode) {
        super(runMode);
    }

    @Override
    public void init() {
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
                    logger.debug("***********additional properties:***********{}", properties);
                    // A key that is absent or mapped to null leaves the typed field as it was; a
                    // present value must be an Integer, or the cast throws ClassCastException
                    // before anything is saved.
                    if (properties.get(minPower2GKey) != null) {
                        logger.debug("additional properties 2gMin not null!");
                        deviceMisc.setMinPower2G((Integer) properties.get(minPower2GKey));
                    }
                    if (properties.get(maxPower2GKey) != null) {
                        logger.debug("additional properties 2gMax not null!");
                        deviceMisc.setMaxPower2G((Integer) properties.get(maxPower2GKey));
                    }
                    if (properties.get(minPower5GKey) != null) {
                        logger.debug("additional properties 5gMin not null!");
                        deviceMisc.setMinPower5G((Integer) properties.get(minPower5GKey));
                    }
                    if (properties.get(maxPower5GKey) != null) {
                        logger.debug("additional properties 5gMax not null!");
                        deviceMisc.setMaxPower5G((Integer) properties.get(maxPower5GKey));
                    }
                }
                // An adopted AP with no DeviceMisc also gets one rebuilt from its radios.
                if (ap.getDeviceMisc() == null
                        || ap.getDeviceMisc().getMaxPower2G() == null
                        && ap.getDeviceMisc().getMaxPower5G() == null
                        && ap.getDeviceMisc().getMinPower2G() == null
                        && ap.getDeviceMisc().getMinPower5G() == null) {
                    // && binds tighter than ||, so this runs when DeviceMisc is null or when all
                    // four power fields are null. For example, properties {maxPower5G: 23} sets
                    // maxPower5G in the block above, so the rebuild is skipped. A rebuild replaces
                    // the whole DeviceMisc object, not just its power fields.
                    ap.setDeviceMisc(SettingObjectCoverter.getDefaultMiscWithNewRadioExpress(ap.getRadio(), ap.getRadio5g()));
                }
            }
            apRepository.save(aps);
        }
    }
}
