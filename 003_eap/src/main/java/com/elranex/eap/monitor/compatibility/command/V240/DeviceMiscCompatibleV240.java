/*
 * For each adopted AP that has a deviceMisc, copies two untyped entries from its additional
 * properties, support_lag and customizeRegion, into the typed supportLag and customizeRegion
 * fields, then saves the adopted list. init fetches the ApRepository from the web application
 * context before dbCompatible runs.
 */
package com.elranex.eap.monitor.compatibility.command.V240;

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
*
* @description: deviceMisc新增字段的兼容
*/
public class DeviceMiscCompatibleV240 extends AbstractDbCompatible {
    private ApRepository apRepository;
    
    /**
     * Key under which the lag flag sits in deviceMisc's additional properties map.
     */
    private final String LAG_PROPERTIES = "support_lag";
    
    private final String REGION_PROPERTIES = "customizeRegion";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    public DeviceMiscCompatibleV240(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext webApplicationContext = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = (ApRepository) webApplicationContext.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {

        List<Ap> adoptAps = apRepository.findByAdopted(true);
        if (!CollectionUtils.isEmpty(adoptAps)) {
            for (Ap adoptAp : adoptAps) {
                DeviceMisc deviceMisc = adoptAp.getDeviceMisc();
                // APs with no deviceMisc are skipped, but they are still part of the list saved at
                // the end.
                if ( deviceMisc != null) {
                    Map<String, Object> addProperties = deviceMisc.getAdditionalProperties();
                    // Only non-null entries are copied, so a missing key leaves the typed field as
                    // it was; the value must be a Boolean or the cast throws ClassCastException.
                    if (addProperties.get(LAG_PROPERTIES) != null) {
                            logger.debug("v240 adjust deviceMisc." + "supportLag");
                            deviceMisc.setSupportLag((Boolean)addProperties.get(LAG_PROPERTIES));
                    }
                    if ((addProperties.get(REGION_PROPERTIES))!= null) {
                        logger.debug("v240 adjust deviceMisc." + "customizeRegion");
                        // The value must be an Integer, so a Long or a String stored under this
                        // key throws ClassCastException.
                        deviceMisc.setCustomizeRegion((Integer)addProperties.get(REGION_PROPERTIES));
                    }
                }
            }
            // The whole adopted list is saved, even when no AP changed.
            apRepository.save(adoptAps);
        }
    }

}
