/*
 * Migration step that, only in RunMode.Install, loads the portal settings stored under the key
 * "portal". For each one it writes the values from its four getPlain getters back through the
 * matching setters: Twilio SID, Twilio auth token, phone number and RADIUS password. It then saves
 * the whole list in one call. Records under other keys are not touched. init must run first to
 * resolve the repository.
 */
package com.elranex.eap.monitor.compatibility.dbupgrade.v270;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.BaseMigration;
import com.elranex.eap.monitor.compatibility.RunMode;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-save PortalSetting sensitive fields from their plain values (install mode only)
 */
public class PortalSettingUpgrade extends BaseMigration {
    private static final Logger log = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private PortalSettingRepository portalSettingRepository;

    public PortalSettingUpgrade(RunMode runMode) {
        super(runMode);
    }

    @Override
    protected void init() {
        this.portalSettingRepository = WebApplicationContextHolder.getWebApplicationContext().getBean(PortalSettingRepository.class);
    }

    @Override
    public void execute() {
        log.debug("PortalSettingCompatibleV270 from 2.6.0 to 2.7.0");

        if (getMode().equals(RunMode.Install)) {
            // The findByKey result is turned into a List for the emptiness check and batch save.
            // An empty result skips both the loop and the save.
            List<PortalSetting> portalSettings = CollectionUtil.toList(portalSettingRepository.findByKey("portal"));
            if (!CollectionUtils.isEmpty(portalSettings)) {
                for (PortalSetting portalSetting : portalSettings) {
                    portalSetting.setTwilioSid(portalSetting.getPlainTwilioSid());
                    portalSetting.setTwilioAuthToken(portalSetting.getPlainTwilioAuthToken());
                    portalSetting.setPhoneNumber(portalSetting.getPlainPhoneNumber());
                    portalSetting.setRadiusPassword(portalSetting.getPlainRadiusPassword());
                }

                portalSettingRepository.save(portalSettings);
            }
        }
    }
}
