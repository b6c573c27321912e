package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.service.EapManageServiceImpl;
import com.elranex.eap.net.util.EapMessageBuilder;

/**
 * 回复一个 inform reply 给 ap
 */
public class NetInfoEventListener extends AbstractListener {

    /**
     * Replies to an inform from the AP named by the event's device id. The event's message content
     * is not read.
     */
    @Override
    protected void perform(Event event) {
        String mac = event.getDeviceId();
        AbstractDevice device = DeviceContext.getDevice(mac);
        EapMessage message = EapMessageBuilder.buildInformResponse(device);
        EapManageServiceImpl.getInstance().informReply(mac, message);
    }

    @Override
    protected Message newResponsed() {
        return null;
    }

}
