/*
 * Converts each AP's older bind-VLAN configuration into a list of LAN port settings and then
 * clears the bind-VLAN field. For each AP that has bind-VLAN entries but no LAN port settings yet,
 * it builds one LanPortSetting per entry when the device supports local VLAN or bind VLAN.
 * Otherwise it drops the old data without a replacement. The repository comes from init, and
 * execute runs in any run mode.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.BindVlan;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.domain.eapsetting.BindVlansEntry;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Compatible for LanPortSetting model change from 2.5.4 to 2.6.0
 */
public class LanPortSettingUpgrade extends BaseMigration {

    private final static Logger log = LoggerFactory.getLogger(LanPortSettingUpgrade.class);
    ApRepository apRepository;

    public LanPortSettingUpgrade(RunMode mode) {
        super(mode);
    }

    @Override
    protected void init() {
        WebApplicationContext ac = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = (ApRepository) ac.getBean("apRepository");
    }

    @Override
    public void execute() {
        log.info("Handle LanPortsSetting compatible from 2.5.4 to 2.6.0");

        // update the lan port settings
        List<Ap> aps = (List) apRepository.findAll();
        for (Ap ap : aps) {
            BindVlan oldBindVlan = ap.getBindVlan();
            if (oldBindVlan == null) {
                continue;
            }
            // Skipping APs that already have LAN port settings keeps a second run from overwriting
            // converted data, and converted APs also lose their bind VLAN below, so the check
            // above catches them as well.
            if (oldBindVlan.getBindVlansEntries() == null || ap.getLanPortSettings() != null) {
                continue;
            }

            // Either capability is enough to convert. An AP with neither still reaches the
            // clearing step below, so its old entries are dropped.
            if (CommonUtils.supportsLocalVlan(ap.getDeviceMisc()) || CommonUtils.supportsBindVlan(ap)) {
                // Move the old config to 'Downlink Port'
                log.debug("upgrade local vlan settings for {}", ap.getMac());
                List<LanPortSetting> lpsList = new ArrayList();
                for (BindVlansEntry bve : oldBindVlan.getBindVlansEntries()) {
                    LanPortSetting lps = new LanPortSetting();
                    // Compatible for 'Downlink Port'
                    if (CommonUtils.supportsBindVlan(ap) && oldBindVlan.getBindVlansEntries().size() == 1) {
                        log.debug("{} support bindVlan", ap.getMac());
                        log.debug("upgrade lan port name from {} to {}", bve.getLanPort(), "Downlink Port");
                        lps.setLanPort("Downlink Port");
                    } else {
                        lps.setLanPort(bve.getLanPort());
                    }
                    // Each converted port is marked as VLAN-capable with PoE off, because the old
                    // entries carry only VLAN fields.
                    lps.setSupportVlan(true);
                    lps.setLocalVlanEnable(bve.getLocalVlanEnable());
                    lps.setLocalVlanId(bve.getLocalVlanId());

                    lps.setSupportPoe(false);
                    lps.setPoeOutEnable(false);
                    lpsList.add(lps);
                }
                ap.setLanPortSettings(lpsList);
            } else {
                // Given AP doesn't support local vlan settings
                log.debug("{} don't support local vlan settings", ap.getMac());
            }
            // This runs after both branches, so every AP that passed the skips ends up with no
            // bind VLAN and is saved.
            ap.setBindVlan(null);
            apRepository.save(ap);
        }
    }
}
