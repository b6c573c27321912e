/*
 * Fills in a missing bind-VLAN setting on every adopted AP with the default from
 * SettingObjectCoverter, then saves all adopted APs in one call. init must run before execute,
 * because execute uses the repository that init fetches from the web application context by bean
 * name.
 */
package com.elranex.eap.monitor.compatibility.apsettings;

import com.elranex.eap.builder.SettingObjectCoverter;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class ApBindVlanFixer extends BaseMigration {

    private ApRepository apRepository;

    public ApBindVlanFixer(RunMode runMode) {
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
                // Only a null bind VLAN is replaced and an existing value is kept, so running
                // again changes nothing.
                if (ap.getBindVlan() == null) {
                    ap.setBindVlan(SettingObjectCoverter.getDefaultBindVlan());
                }
            }
            apRepository.save(aps);
        }

    }
}
