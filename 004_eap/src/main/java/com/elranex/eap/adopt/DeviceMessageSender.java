/*
 * Singleton DeviceMessageHandler that writes a message to a device's session out channel and then
 * force-disconnects that device through ForgetDestroyListener once the write completes. A null
 * device, null message, missing session or null out channel makes the call return without doing
 * anything.
 */
package com.elranex.eap.adopt;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.callback.DeviceMessageHandler;
import com.elranex.eap.net.session.DeviceConnection;
import com.elranex.eap.net.session.SessionRegistry;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMessageSender implements DeviceMessageHandler {
    final Logger log = LoggerFactory.getLogger(DeviceMessageSender.class);

    private static final DeviceMessageSender INSTANCE = new DeviceMessageSender();

    private DeviceMessageSender() {

    }

    public static DeviceMessageSender getInstance() {
        return INSTANCE;
    }

    @Override
    public void handleMessage(AbstractDevice device, EapMessage msg) {
        if (device == null) {
            return;
        }
        if (msg != null) {
            String mac = device.getDeviceId();
            DeviceConnection connection = SessionRegistry.getSession(mac);
            if (connection == null) {
                return;
            }
            ChannelHandlerContext ctx = connection.getOutChannel();
            if (ctx != null) {
                // The listener runs when the write fails as well as when it succeeds, so the
                // device is disconnected in both cases.
                ctx.writeAndFlush(msg).addListener(new ForgetDestroyListener(this, mac));
            }
        }
    }
}
