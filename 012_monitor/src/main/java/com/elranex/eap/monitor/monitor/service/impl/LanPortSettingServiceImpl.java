/*
 * Builds the default local LAN port settings for an adopted AP from its device capabilities and
 * merges them with any settings the AP already holds. buildDefaultLanPortSettings returns null
 * when the AP has no VLAN LAN ports, no PoE LAN ports and does not match isEap115WallV1.
 * upgradeLanPortSettings calls it, copies each old port's VLAN enable, VLAN id and PoE-out values
 * onto the new entry with the same port name, and stores the result on the AP.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.LanPortSetting;
import com.elranex.eap.monitor.monitor.service.ApLanPortService;
import com.elranex.eap.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("lanPortSettingService")
public class LanPortSettingServiceImpl implements ApLanPortService {

    private static final Logger logger = LoggerFactory.getLogger(LanPortSettingServiceImpl.class);

    @Override
    public List<LanPortSetting> buildDefaultLanPortSettings(Ap adoptAp) {
        if (!CommonUtils.hasLanVlanPorts(adoptAp.getDeviceMisc()) && !CommonUtils.isEap115WallV1(adoptAp) && !CommonUtils.hasLanPoePorts(adoptAp.getDeviceMisc())) {
            logger.debug("no need build LanPortSettings for {} as it not support", adoptAp.getMac());
            return null;
        }
        List<LanPortSetting> lanPortSettings = new ArrayList<>();
        // The device's VLAN ports take precedence; the single Downlink Port entry is added only
        // when the device lists no VLAN ports and matches isEap115WallV1.
        if (CommonUtils.hasLanVlanPorts(adoptAp.getDeviceMisc())) {
            List<String> vlanLanPorts = adoptAp.getDeviceMisc().getLanVlanPorts();
            for (String port : vlanLanPorts) {
                LanPortSetting temp = new LanPortSetting(port, true, false, 1, false, false);
                lanPortSettings.add(temp);
            }
        } else if (CommonUtils.isEap115WallV1(adoptAp)) {
            LanPortSetting temp = new LanPortSetting("Downlink Port", true, false, 1, false, false);
            lanPortSettings.add(temp);
        }
        // A PoE port that already has an entry by name is marked as PoE-capable with PoE output
        // off; a PoE port without an entry gets an entry of its own. Example: VLAN ports [LAN1,
        // LAN2] and PoE ports [LAN2, LAN3] give LAN1, LAN2 with PoE support, and LAN3.
        if (CommonUtils.hasLanPoePorts(adoptAp.getDeviceMisc())) {
            List<String> poeLanPorts = adoptAp.getDeviceMisc().getLanPoePorts();
            for (String port : poeLanPorts) {
                boolean foundFlag = false;
                for (LanPortSetting setting : lanPortSettings) {
                    if (setting.getLanPort().equals(port)) {
                        setting.setSupportPoe(true);
                        setting.setPoeOutEnable(false);
                        foundFlag = true;
                        break;
                    }
                }
                if (!foundFlag) {
                    LanPortSetting temp = new LanPortSetting(port, false, false, 1, true, false);
                    lanPortSettings.add(temp);
                }
            }
        }

        return lanPortSettings;
    }

    @Override
    public void upgradeLanPortSettings(Ap adoptAp) {
        List<LanPortSetting> newSettings = buildDefaultLanPortSettings(adoptAp);
        // With no supported ports, the AP's settings are cleared to null, so settings from an
        // earlier capability set are dropped.
        if (newSettings == null || newSettings.size() <= 0) {
            logger.debug("Ap {} don't support Local LAN Port Settings", adoptAp.getMac());
            adoptAp.setLanPortSettings(null);
            return;
        }

        List<LanPortSetting> oldSettings = adoptAp.getLanPortSettings();
        // Old values are matched by port name: ports the device no longer reports are dropped, and
        // newly reported ports keep their defaults. The AP object is changed in place, and nothing
        // is saved here.
        if (oldSettings != null && oldSettings.size() > 0) {
            for (LanPortSetting newSetting : newSettings) {
                for (LanPortSetting oldSetting : oldSettings) {
                    if (newSetting.getLanPort().equals(oldSetting.getLanPort())) {
                        newSetting.setLocalVlanEnable(oldSetting.getLocalVlanEnable());
                        newSetting.setLocalVlanId(oldSetting.getLocalVlanId());
                        newSetting.setPoeOutEnable(oldSetting.getPoeOutEnable());
                    }
                }
            }
            adoptAp.setLanPortSettings(newSettings);
        } else {
            logger.debug("Ap {} in db has no Local LAN Port Settings", adoptAp.getMac());
            adoptAp.setLanPortSettings(newSettings);
        }

    }

}
