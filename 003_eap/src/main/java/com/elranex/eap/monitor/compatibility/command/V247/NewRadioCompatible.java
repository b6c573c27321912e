/*
 * For each adopted AP, copies the four radio power limits from the device misc's additional
 * properties map into the misc's typed fields. When the AP has no misc, or all four limits are
 * still null after that copy, the misc is replaced by a default built from the AP's 2.4G and 5G
 * radio settings. init supplies the AP repository, and all adopted APs are saved together after
 * the loop.
 */
package com.elranex.eap.monitor.compatibility.command.V247;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * desc: this class moves the radio power limits from the additional properties into the device misc fields,
 * and falls back to the default misc when none of them is set
 */
public class NewRadioCompatible extends AbstractDbCompatible {
    private static Logger logger = LoggerFactory.getLogger(NewRadioCompatible.class);
    private ApRepository apRepository;
    /**
     * These keys name the entries in the additional properties map. Their values are cast straight
     * to Integer when copied.
     */
    private final String RADIO_DEFAULT_MIN_2G = "minPower2G";
    private final String RADIO_DEFAULT_MAX_2G = "maxPower2G";
    private final String RADIO_DEFAULT_MIN_5G = "minPower5G";
    private final String RADIO_DEFAULT_MAX_5G = "maxPower5G";

    public NewRadioCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    public void init() {
        WebApplicationContext wac = WebApplicationContextHolder.getWebApplicationContext();
        this.apRepository = (ApRepository) wac.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {
        List<Ap> adoptAps = this.apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap adoptAp : adoptAps) {
                DeviceMisc deviceMisc = adoptAp.getDeviceMisc();
                if (deviceMisc != null) {
                    Map<String, Object> addProperties = deviceMisc.getAdditionalProperties();
                    logger.debug("***********additional properties:***********{}", addProperties);
                    // Each limit is copied only when its key maps to a non-null value. A limit
                    // whose key is absent keeps whatever value the typed field already had.
                    if (addProperties.get(RADIO_DEFAULT_MIN_2G) != null) {
                        logger.debug("additional properties 2gMin not null!");
                        // The cast requires the stored value to be an Integer; a value of any
                        // other numeric type would throw ClassCastException.
                        deviceMisc.setMinPower2G((Integer) addProperties.get(RADIO_DEFAULT_MIN_2G));
                    }
                    if (addProperties.get(RADIO_DEFAULT_MAX_2G) != null) {
                        logger.debug("additional properties 2gMax not null!");
                        deviceMisc.setMaxPower2G((Integer) addProperties.get(RADIO_DEFAULT_MAX_2G));
                    }
                    if (addProperties.get(RADIO_DEFAULT_MIN_5G) != null) {
                        logger.debug("additional properties 5gMin not null!");
                        deviceMisc.setMinPower5G((Integer) addProperties.get(RADIO_DEFAULT_MIN_5G));
                    }
                    if (addProperties.get(RADIO_DEFAULT_MAX_5G) != null) {
                        logger.debug("additional properties 5gMax not null!");
                        deviceMisc.setMaxPower5G((Integer) addProperties.get(RADIO_DEFAULT_MAX_5G));
                    }
                }
                // This check runs after the copy, so limits just moved from the map count as set.
                // For example, a misc with only maxPower5G set to 20 is kept, while a misc with
                // all four limits null is discarded whole.
                if (adoptAp.getDeviceMisc() == null
                        || (adoptAp.getDeviceMisc().getMaxPower2G() == null
                        && adoptAp.getDeviceMisc().getMaxPower5G() == null
                        && adoptAp.getDeviceMisc().getMinPower2G() == null
                        && adoptAp.getDeviceMisc().getMinPower5G() == null)) {
                    // The default misc is derived from the AP's radio and radio5g settings, not
                    // from the old misc.
                    adoptAp.setDeviceMisc(
                            SettingObjectCoverter.getDefaultMiscWithNewRadioExpress(adoptAp.getRadio(), adoptAp.getRadio5g()));
                }
            }
            // A single save writes back every adopted AP, whether or not it was changed.
            this.apRepository.save(adoptAps);
        }
    }
}
