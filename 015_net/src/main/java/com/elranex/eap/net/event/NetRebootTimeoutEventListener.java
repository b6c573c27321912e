package com.elranex.eap.net.event;

import com.elranex.eap.device.Event;
import com.elranex.eap.device.listener.AbstractListener;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.net.context.ApContextUtil;

public class NetRebootTimeoutEventListener extends AbstractListener {

    /**
     * A reboot timeout is handled the same as a clear: all connection state for this mac is
     * destroyed.
     */
    @Override
    protected void perform(Event event) {
        ApContextUtil.destroyConnectedAp(event.getDeviceId());
    }

    @Override
    protected Message newResponsed() {
        return null;
    }

}
