/*
 * Builds a settings message for one AP and broadcasts it as a setting event. The body carries a
 * system config with action 0, the base of the setting version looked up by eapName, and a fixed
 * sequence ID of 65535.
 */
package com.elranex.eap.monitor.monitor.service.impl;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.eap.Ap;
import com.elranex.eap.domain.eapsetting.SystemConfig;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.monitor.events.MonitorEvents;

class ResetConfigTask implements Runnable {
    final ApService service;
    final String eapName;
    final Ap ap;

    ResetConfigTask(ApService service, String eapName, Ap ap) {
        this.service = service;
        this.eapName = eapName;
        this.ap = ap;
    }

    @Override
    public void run() {
        EapConfigBody configBody = new EapConfigBody();
        SystemConfig systemConfig = new SystemConfig();
        systemConfig.setAction(0);
        configBody.setSystem(systemConfig);
        configBody.setConfigVersion(service.settingService.getSettingVersion(eapName).getBase());
        configBody.setSequenceId(65535);
        // The target passed here is this AP's MAC, unlike the fixed target the upgrade broadcasts
        // use.
        MonitorEvents.broadcastEvent(EventType.EVENT_SETTING, EapConfigBody.class, configBody, ap.getMac());
    }
}
