/*
 * Reacts to a successful adopt of a discovered AP. It marks the AP CONFIGURING and queues an
 * UPDATE so EventProcessService refreshes the GUI and batch state. It then pushes an empty initial
 * setting to the device and moves any stored APSetting to CONFIGURING. That stored status is what
 * UtilityInformEventListener checks before sending the real configuration.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APSetting;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilityAdoptSuccessEventListener extends AbstractEventHandler {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected void handleEvent(Event event) {
    // 更新广播列表中AP的状态 => CONFIGURING
    String mac = event.getDeviceId();

    APModel ap = DiscoveredAPContext.getAp(mac);

    // An adopt for a MAC not in the discovered list is ignored.
    if (ap == null) {
      return;
    }

    // update ap status
    ap.setStatus(APStatus.CONFIGURING.getName());

    // update gui && update batch map
    MsgEvent msg = new MsgEvent(mac, UEventType.UPDATE, ap);
    // If interrupted, the method returns before the setting steps, so the device gets no initial
    // sync. A false result from a full queue is not checked, and the steps still run.
    try {
      EventQueueManager.offerMsg(msg);
    } catch (InterruptedException e) {
      logger.error("Exception: ", e);
      return;
    }

    // 1. 下发空配置
    publishEmtpySettingEvent(mac);

    // 2. 更新 AP Setting 状态
    updateSettingStatus(mac);
  }

  @Override
  protected Message createMessage() {
    return null;
  }

  private void publishEmtpySettingEvent(String mac) {

    EapConfigBody ecb = new EapConfigBody();
    // The body carries a null config version.
    ecb.setConfigVersion(null);

    logger.debug("Net setting event knock for mac: " + mac);
    NetEventUtil.publish(EventType.EVENT_INITIAL_SETTING_SYNC, EapConfigBody.class, ecb, mac);
  }

  private void updateSettingStatus(String mac) {
    APSetting setting = DiscoveredAPContext.getSetting(mac);
    // Without a stored setting there is nothing to mark, so a later inform will send nothing for
    // this MAC.
    if (setting == null) {
      logger.debug("Setting not exists for mac: " + mac);
      return;
    }
    setting.setStatus(APStatus.CONFIGURING);
    DiscoveredAPContext.saveSetting(mac, setting);
  }

}
