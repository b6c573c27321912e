/*
 * Callback that receives one decoded EapMessage together with the device it concerns.
 */
package com.elranex.eap.callback;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;

public interface DeviceMessageHandler {
    void handleMessage(AbstractDevice device, EapMessage msg);
}
