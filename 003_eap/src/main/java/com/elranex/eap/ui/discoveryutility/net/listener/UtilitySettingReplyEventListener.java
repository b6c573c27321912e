/*
 * Handles a device's reply to a configuration push and queues the resulting AP status as an UPDATE
 * for EventProcessService. A null body, a nonzero error code, or a sequence id other than 1024
 * mark the AP SETTING_FAIL, and any other reply marks it SETTING_SUCCEED. A forget event without
 * reset follows a success or a nonzero error code. It is not published for a null body or a wrong
 * sequence id, since those paths return early.
 */
package com.elranex.eap.ui.discoveryutility.net.listener;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.EventType;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.ForgetType;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.ui.discoveryutility.context.DiscoveredAPContext;
import com.elranex.eap.ui.discoveryutility.model.APModel;
import com.elranex.eap.ui.discoveryutility.model.APStatus;
import com.elranex.eap.ui.discoveryutility.msgqueue.EventQueueManager;
import com.elranex.eap.ui.discoveryutility.msgqueue.MsgEvent;
import com.elranex.eap.ui.discoveryutility.msgqueue.UEventType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilitySettingReplyEventListener extends AbstractEventHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    ExecutorService service = Executors.newSingleThreadExecutor();

    @Override
    protected void handleEvent(Event event) {
        String mac = event.getDeviceId();
        // The casts assume the content is an EapMessage with an EapConfigRespBody. Any other type
        // throws ClassCastException.
        EapMessage msg = (EapMessage) event.getIn().getMessageContent();
        EapConfigRespBody ecrb = (EapConfigRespBody) msg.getBody();
        if (ecrb == null) {
            logger.debug("Error when parsing config response.");
            // update gui && update batch map
            pollMessage(mac, false);
            return;
        }
        if (ecrb.getErrcode() != 0) {
            // update gui && update batch map
            pollMessage(mac, false);
        } else {
            // A reply with no error is still a failure unless its sequence id is exactly 1024.
            // That path returns before the forget event.
            if (ecrb.getSequenceId() != 1024) {
                // update gui && update batch map
                pollMessage(mac, false);
                return;
            }

            // update gui && update batch map
            pollMessage(mac, true);
        }

        // 发出取消连接事件
        NetEventUtil.publish(EventType.EVENT_FORGET, ForgetType.class, ForgetType.FORGET_NO_RESET, mac);
    }

    @Override
    protected Message createMessage() {
        return null;
    }


    /**
     * Sets the AP's final setting status and queues it. A MAC missing from the discovered list
     * queues nothing.
     */
    private void pollMessage(String mac, boolean isSucceed) {
        APModel ap = DiscoveredAPContext.getAp(mac);
        if (ap == null) {
            return;
        }

        if (isSucceed) {
            // update ap status
            ap.setStatus(APStatus.SETTING_SUCCEED.getName());

            // update gui && update batch map
            MsgEvent msg = new MsgEvent(mac, UEventType.UPDATE, ap);
            try {
                // The offer result is not checked, so a full queue drops the update.
                EventQueueManager.offerMsg(msg);
            } catch (InterruptedException e) {
                logger.error("Exception: ", e);
                return;
            }
        } else {
            // update ap status
            ap.setStatus(APStatus.SETTING_FAIL.getName());

            // update gui && update batch map
            MsgEvent msg = new MsgEvent(mac, UEventType.UPDATE, ap);
            try {
                EventQueueManager.offerMsg(msg);
            } catch (InterruptedException e) {
                logger.error("Exception: ", e);
                return;
            }
        }
    }
}
