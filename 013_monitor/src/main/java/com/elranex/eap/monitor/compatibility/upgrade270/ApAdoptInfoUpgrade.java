package com.elranex.eap.monitor.compatibility.upgrade270;

import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eap.bean.SsidOverride;
import com.elranex.eap.domain.global.OperationResult;
import com.elranex.eap.domain.globalsetting.ControllerSetting;
import com.elranex.eap.domain.globalsetting.Ssid;
import com.elranex.eap.domain.system.ControllerInfo;
import com.elranex.eap.monitor.compatibility.UpgradeTask;
import com.elranex.eap.monitor.compatibility.CompatContext;
import com.elranex.eap.monitor.globalsetting.repo.SsidRepository;
import com.elranex.eap.monitor.monitor.repo.ApRepository;
import com.elranex.eap.user.repo.ControllerSettingRepository;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.CollectionUtil;
import com.elranex.eap.util.common.StringUtil;
import com.elranex.eap.util.encrypt.MD5Util;
import com.elranex.eap.util.spring.WebApplicationContextHolder;

import java.util.List;
import java.util.Locale;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;

public class ApAdoptInfoUpgrade extends UpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(ApAdoptInfoUpgrade.class);

    private ApRepository apRepository;
    private ControllerSettingRepository controllerSettingRepository;
    private SsidRepository ssidRepository;

    /**
     * The fixed document id under which the single controller record is stored and looked up.
     */
    private static final String CONTROLLER_SETTING_ID = "controllerSetting";

    public ApAdoptInfoUpgrade(CompatContext compatContext) {
        super(compatContext);
    }

    @Override
    protected void init() {
        WebApplicationContext context = WebApplicationContextHolder.getWebApplicationContext();
        apRepository = context.getBean(ApRepository.class);
        // These two beans are fetched by name and cast. execute reads all three fields, so this
        // must run first.
        controllerSettingRepository = (ControllerSettingRepository) context.getBean("controllerSettingRepository");
        ssidRepository = (SsidRepository) context.getBean("ssidRepository");
    }


    @Override
    public void execute() {
        logger.debug("Upgrade AP AdoptInfo from 2.6.1 to 2.7.0");

        ControllerInfo controllerSetting = controllerSettingRepository.findOne(CONTROLLER_SETTING_ID);
        if (controllerSetting == null) {
            controllerSetting = new ControllerInfo();
            // The new controller id is the lower-cased MD5 of a freshly generated UUID, so each
            // install that lacks the record gets a different id.
            controllerSetting.setControllerId(MD5Util.md5(CommonUtils.generateUuid()).toLowerCase(Locale.ROOT));
            saveControllerInfo(controllerSetting);
        }

        List<Ap> apList = CollectionUtil.toList(apRepository.findAll());
        if (!CollectionUtils.isEmpty(apList)) {
            for (Ap ap : apList) {
                // A null flag marks an AP that has not been upgraded yet. Setting it to false
                // below means this AP is skipped on any later run.
                if (ap.getWirelessLinked() == null) {
                    ap.setWirelessLinked(false);
                    ap.setManagedMark(0);

                    // APs with status 2 get no controller setting. Every other status gets a new
                    // setting carrying the controller id found or created above.
                    if (ap.getStatus().intValue() != 2) {
                        ControllerSetting apCtrlSetting = new ControllerSetting();
                        apCtrlSetting.setControllerId(controllerSetting.getControllerId());
                        ap.setControllerSetting(apCtrlSetting);
                    }

                    // The plain and 5g override lists go through the same filling. A null or empty
                    // list is simply left as it is.
                    fillSsidOverrides(ap.getSsidOverrides());
                    fillSsidOverrides(ap.getSsidOverrides5g());

                    apRepository.save(ap);
                }
            }
        }
    }

    private void fillSsidOverrides(List<SsidOverride> ssidOverrides) {
        if (CollectionUtils.isEmpty(ssidOverrides)) {
            return;
        }

        for (SsidOverride ssidOverride : ssidOverrides) {
            Ssid ssid = ssidRepository.findByIdInt(ssidOverride.getIndex());
            // Only overrides whose global SSID exists with security mode 3 are filled, and only in
            // fields that are still empty, so values already on the AP stay. For example, an
            // override with index 1 and an empty PSK takes SSID 1's PSK if that SSID has mode 3,
            // and stays empty otherwise.
            if (ssid != null && ssid.getSecurityMode().intValue() == 3) {
                if (StringUtil.isEmpty(ssidOverride.getSsid())) {
                    ssidOverride.setSsid(ssid.getName());
                }

                if (StringUtil.isEmpty(ssidOverride.getPsk())) {
                    ssidOverride.setPsk(ssid.getWirelessPasswordPsk());
                }
            }
        }
    }

    /**
     * Stores the record under the fixed id so the lookup in execute finds it on later runs. It
     * then reads the record back and reports success only if that read returns it.
     */
    private OperationResult saveControllerInfo(ControllerInfo controllerSetting) {
        controllerSetting.setId(CONTROLLER_SETTING_ID);
        controllerSettingRepository.save(controllerSetting);

        controllerSetting = controllerSettingRepository.findOne(CONTROLLER_SETTING_ID);
        if (controllerSetting == null) {
            return new OperationResult(Boolean.FALSE, "Failed to save controller configuration.");
        }

        return new OperationResult(Boolean.TRUE, "Controller configuration saved.");
    }
}
