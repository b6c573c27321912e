/*
 * When a device sends an inform, its pending configuration body is published only if the stored
 * APSetting is CONFIGURING. The setting is then discarded in either case.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityInformEventListener extends AbstractEventHandler {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected void handleEvent(Event event) {
    String mac = event.getDeviceId();

    APSetting ap = DiscoveredAPContext.getSetting(mac);

    // Assumes getStatus() is non-null whenever a setting exists.
    if (ap != null && ap.getStatus().equals(APStatus.CONFIGURING)) {
      logger.debug("publish setting event for mac: " + mac);
      NetEventUtil.publish(EventType.EVENT_SETTING, EapConfigBody.class, ap.getBody(), mac);
    } else {
      logger.debug("Invalid status for ap setting: " + mac);
    }

    // Removal happens whether or not the body was sent, so one inform consumes the pending
    // setting.
    DiscoveredAPContext.removeSetting(mac);
  }

  @Override
  protected Message createMessage() {
    return null;
  }

}
