/*
 * Migration step that first makes sure a controller setting with a controller id exists. It then
 * updates every AP whose wirelessLinked flag is still null. Each such AP gets default link and
 * managed values, and APs whose status is not 2 also get a ControllerSetting carrying that id.
 * Blank SSID names and PSKs in both override lists are filled from the global SSID with the same
 * index. APs whose flag is already set are skipped, so a rerun leaves them unchanged; init must
 * run first to resolve the repository and both services.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.service.impl.SsidSettingService;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.user.service.impl.ControllerSettingServiceImpl;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;
import com.elranex.eap.util.hash.HashUtils;
import com.elranex.eap.util.DeploymentMode;

import java.util.List;
import java.util.Locale;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Add controllerId and default controller setting for AP
 * Apply global ssid settings to the AP's ssid overrides
 */
public class ApAdoptInfoUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private ApRepository apRepository;
    private ControllerSettingServiceImpl controllerSettingService;
    private SsidSettingService ssidSettingService;

    public ApAdoptInfoUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        this.apRepository = context.getBean(ApRepository.class);
        this.controllerSettingService = (ControllerSettingServiceImpl) context.getBean("controllerSettingService");
        this.ssidSettingService = (SsidSettingService) context.getBean("ssidSettingService");
    }

    @Override
    public void execute() {
        log.debug("Upgrade AP AdoptInfo from 2.6.0 to 2.7.0");

        // If no setting is stored, a new one is built and persisted. Its id is the hash of the
        // device id, lowercased with Locale.ROOT so the default locale cannot change the result.
        // Every AP below then shares this id.
        ControllerInfo controllerSetting = controllerSettingService.getSetting();
        if (controllerSetting == null) {
            controllerSetting = new ControllerInfo();
            controllerSetting.setControllerId(HashUtils.hash(DeploymentMode.getDeviceId()).toLowerCase(Locale.ROOT));
            controllerSettingService.setSetting(controllerSetting);
        }

        List<Ap> aps = CollectionUtil.toList(apRepository.findAll());
        if (!CollectionUtils.isEmpty(aps)) {
            for (Ap ap : aps) {
                // Only APs with a null flag are changed and saved. Setting the flag to false marks
                // the AP, so a later run skips it.
                if (ap.getWirelessLinked() == null) {
                    ap.setWirelessLinked(false);
                    ap.setManagedMark(0);

                    // APs not in status 2 get a new ControllerSetting carrying the controller id.
                    if (ap.getStatus().intValue() != 2) {
                        ControllerSetting newSetting = new ControllerSetting();
                        newSetting.setControllerId(controllerSetting.getControllerId());
                        ap.setControllerSetting(newSetting);
                    }

                    // for ssids with security mode 3, ssidName and password are taken from the global one.
                    applySsidSettings(ap.getSsidOverrides());
                    // Both override lists get the same treatment. A null or empty list returns at
                    // once.
                    applySsidSettings(ap.getSsidOverrides5g());

                    // Saved once per AP, after all of its fields and override lists have been
                    // updated in place.
                    apRepository.save(ap);
                }
            }
        }
    }

    /**
     * Fills an override's SSID name and PSK from the global SSID with the same index, but only
     * where the override field is empty, so values set per AP are kept. Overrides are left
     * unchanged when no global SSID exists for their index or its security mode is not 3. Edits go
     * into the AP's own list objects, so the caller's save persists them.
     */
    private void applySsidSettings(List<SsidOverride> ssidOverrides) {
        if (CollectionUtils.isEmpty(ssidOverrides)) {
            return;
        }

        for (SsidOverride ssidOverride : ssidOverrides) {
            Ssid ssidSetting = ssidSettingService.getSsid(Integer.valueOf(ssidOverride.getIndex()));
            if (ssidSetting != null && ssidSetting.getSecurityMode().intValue() == 3) {
                if (StringUtil.isEmpty(ssidOverride.getSsid())) {
                    ssidOverride.setSsid(ssidSetting.getName());
                }
                if (StringUtil.isEmpty(ssidOverride.getPsk())) {
                    ssidOverride.setPsk(ssidSetting.getWirelessPasswordPsk());
                }
            }
        }
    }
}
