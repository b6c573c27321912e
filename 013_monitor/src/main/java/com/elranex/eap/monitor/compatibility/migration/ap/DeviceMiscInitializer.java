/*
 * Upgrade task that gives every adopted AP without device settings the default settings for its
 * model. init must run first, because it looks up the AP repository bean from the web application
 * context. execute then loads all adopted APs, fills in each missing DeviceMisc and saves the
 * whole list back in one call.
 */
package com.elranex.eap.monitor.compatibility.migration.ap;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapstats.DeviceMisc;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class DeviceMiscInitializer extends UpgradeTask {

    private ApRepository apRepository;

    public DeviceMiscInitializer(CompatContext context) {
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
                if (ap.getDeviceMisc() == null) {
                    DeviceMisc deviceMisc = SettingObjectCoverter.getDefaultMisc(ap.getModel());
                    ap.setDeviceMisc(deviceMisc);
                }
            }

            // Every adopted AP is saved, changed or not. Nothing is saved when no AP is adopted.
            apRepository.save(adoptedAps);
        }
    }

}
