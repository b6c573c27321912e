/*
 * Moves each AP's single top-level local VLAN setting into a per-port entry list. An AP is changed
 * only if it has a BindVlan whose entry list is null. For such an AP, one entry for LAN port
 * "Default" is built that copies the enable flag and VLAN id, and the AP is saved. Because the
 * list is no longer null after the save, running this again skips the AP.
 */
package com.elranex.eap.monitor.compatibility.command.V254;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.monitor.compatibility.AbstractDbCompatible;
import com.elranex.eap.monitor.compatibility.OperationType;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ApVlanCompatible extends AbstractDbCompatible {
    private static final Logger logger = LoggerFactory.getLogger(ApVlanCompatible.class);

    ApRepository apRepository;

    public ApVlanCompatible(OperationType operationType) {
        super(operationType);
    }

    @Override
    protected void init() {
        WebApplicationContext applicationContext = WebApplicationContextHolder.getWebApplicationContext();
        // Fetched by bean name; dbCompatible reads from it, so init must run first.
        apRepository = (ApRepository) applicationContext.getBean("apRepository");
    }

    @Override
    public void dbCompatible() {
        logger.info("Handle Vlan compatible from 2.5.1 to 2.5.4");
        List<Ap> aps = (List<Ap>)apRepository.findAll();
        for (Ap ap : aps) {
            BindVlan bindVlan = ap.getBindVlan();
            // APs with no BindVlan, and APs that already have an entry list (even an empty one),
            // are skipped and not saved.
            if (bindVlan != null) {
                if (bindVlan.getBindVlansEntries() == null) {
                    BindVlansEntry bindVlansEntry = new BindVlansEntry();
                    // The existing enable flag and VLAN id are carried over unchanged into this
                    // one entry.
                    bindVlansEntry.setLanPort("Default");
                    bindVlansEntry.setLocalVlanEnable(bindVlan.isLocalVlanEnable());
                    bindVlansEntry.setLocalVlanId(bindVlan.getLocalVlanId());
                    List<BindVlansEntry> bindVlansEntries = new ArrayList<>();
                    bindVlansEntries.add(bindVlansEntry);
                    bindVlan.setBindVlansEntries(bindVlansEntries);
                    ap.setBindVlan(bindVlan);
                    // The save happens inside the null check, so only APs that were converted are
                    // written.
                    apRepository.save(ap);
                }
            }
        }
    }

}
