/*
 * Builds a config message body aimed at one controller: a ControllerInfo holding the given IP,
 * with the sequence ID and config version both set to 0x400.
 */
package com.elranex.eap.ui.discoveryutility.util;

import com.elranex.eap.domain.eapsetting.ControllerInfo;
import com.elranex.eap.domain.message.body.EapConfigBody;

public class ConfigBuilder {

    public static EapConfigBody createConfigBody(String controllerIp) {
        EapConfigBody config = new EapConfigBody();
        ControllerInfo controllerInfo = new ControllerInfo();
        controllerInfo.setIp(controllerIp);
        config.setControllerInfo(controllerInfo);
        config.setSequenceId(0x400);
        config.setConfigVersion(0x400);
        return config;
    }
}
