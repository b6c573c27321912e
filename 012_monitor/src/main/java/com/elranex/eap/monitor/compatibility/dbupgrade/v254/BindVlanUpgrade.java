/*
 * Rewrites each AP's older single bind-VLAN setting into a one-entry list named 'Downlink Port'
 * that keeps the local VLAN enable flag and ID, then saves the AP. APs without a bind VLAN, or
 * whose entries are already set, are skipped, so a later run leaves converted records as they are.
 * It runs in any run mode and uses the repository from init.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v254;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Compatible for BindVlan model change from 2.5.3 to 2.5.4
 */
public class BindVlanUpgrade extends BaseMigration {

    private final static Logger log = LoggerFactory.getLogger(BindVlanUpgrade.class);
    ApRepository apRepository;

    public BindVlanUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = (ApRepository) ac.getBean("apRepository");
    }

    @Override
    public void execute() {
        log.info("Handle Vlan compatible from 2.5.3 to 2.5.4");

        // Update the whole AP information
        List<Ap> aps = (List) apRepository.findAll();
        for (Ap ap : aps) {
            BindVlan oldBindVlan = ap.getBindVlan();
            if (oldBindVlan == null) {
                continue;
            }
            // If this record has been updated, we do not update it again
            if (oldBindVlan.getBindVlansEntries() != null) {
                continue;
            }
            // Move the old config to 'Downlink Port'
            BindVlansEntry newEntry = new BindVlansEntry();
            newEntry.setLanPort("Downlink Port");
            // The flat fields are copied, not cleared, so the old values stay on the BindVlan next
            // to the new entry.
            newEntry.setLocalVlanEnable(oldBindVlan.isLocalVlanEnable());
            newEntry.setLocalVlanId(oldBindVlan.getLocalVlanId());
            List<BindVlansEntry> array = new ArrayList<>();
            array.add(newEntry);
            // A single-entry list like this one is what LanPortSettingUpgrade later renames to
            // 'Downlink Port' for APs that support bind VLAN.
            oldBindVlan.setBindVlansEntries(array);
            // The same BindVlan object was modified in place, and setting it on the AP again keeps
            // the saved AP pointing at the updated object.
            ap.setBindVlan(oldBindVlan);
            // Update the new config to db
            apRepository.save(ap);
        }
    }
}
