package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.globalsetting.PortalSetting;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.globalsetting.repo.PortalSettingRepository;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class PortalSettingUpgrade extends UpgradeTask {

  	private static final Logger logger = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

  	private PortalSettingRepository portalSettingRepository;

    public PortalSettingUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        // execute uses this repository, so init has to run before it.
        portalSettingRepository =  context.getBean(PortalSettingRepository.class);
    }

    @Override
    public void execute() {
      logger.debug("PortalSettingCompatibleV270 from 2.6.1 to 2.7.0");

      if (getCompatContext().equals(CompatContext.Install)) {
        // Only documents with key "portal" are loaded, so portal settings under any other key are
        // left unchanged.
        List<PortalSetting> portalSettings = CollectionUtil.toList(portalSettingRepository.findByKey("portal"));
        if (!CollectionUtils.isEmpty(portalSettings)) {
            for (PortalSetting portalSetting : portalSettings) {
                portalSetting.setTwilioSid(portalSetting.getPlainTwilioSid());
                portalSetting.setTwilioAuthToken(portalSetting.getPlainTwilioAuthToken());
                portalSetting.setPhoneNumber(portalSetting.getPlainPhoneNumber());
                portalSetting.setRadiusPassword(portalSetting.getPlainRadiusPassword());
            }
            // A single save after the loop writes every setting with all four fields already
            // copied.
            portalSettingRepository.save(portalSettings);
        }
      }
    }

}
