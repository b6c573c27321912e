/*
 * Gives every adopted AP that has no DeviceMisc a default one built from the AP's model by
 * SettingObjectCoverter, then saves all adopted APs together. Existing DeviceMisc objects are kept
 * as they are. init must run first to fetch the repository by bean name.
 */
package com.elranex.eap.monitor.compatibility.repair;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class ApDeviceMiscFixer extends BaseMigration {
    private ApRepository apRepository;

    public ApDeviceMiscFixer(RunMode runMode) {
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
                // Only a null DeviceMisc is filled, so a second run makes no further change.
                if (ap.getDeviceMisc() == null) {
                    ap.setDeviceMisc(SettingObjectCoverter.getDefaultMisc(ap.getModel()));
                }
            }
            apRepository.save(aps);
        }
    }
}
