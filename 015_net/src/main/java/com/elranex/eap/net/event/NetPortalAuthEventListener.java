/*
 * Forwards a portal authorization to the AP. When the event carries an AuthorizationBody, a
 * portal-auth message is built for the event's device via MessageFactory and sent with the manage
 * service's set call. Other content is ignored.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.net.service.EapManageServiceImpl;
import com.elranex.eap.messaging.MessageFactory;

/**
 * portal auth 监听
 */
public class NetPortalAuthEventListener extends AbstractEventHandler {

    @Override
    protected void handleEvent(Event event) {
        Message message = event.getIn();

        if (message.getMessageContent() instanceof AuthorizationBody) {
            AuthorizationBody body = (AuthorizationBody) message.getMessageContent();

            // Both the device lookup and the send key on event.getDeviceId(), which the other
            // listeners treat as the AP's MAC.
            AbstractDevice device = DeviceContext.getDevice(event.getDeviceId());

            EapMessage authMessage = MessageFactory.buildPortalAuth(device, body);

            // 启动网络层 portal 鉴权请求
            EapManageServiceImpl.getInstance().set(event.getDeviceId(), authMessage);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

}
