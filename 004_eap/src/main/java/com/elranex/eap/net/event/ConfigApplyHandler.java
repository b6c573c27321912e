/*
 * Moves a device from adoption to management when an event carrying an EapConfigBody arrives. It
 * swaps the device's adopt-connection entry for a manage-connection entry and records the device
 * in DeviceRecords. Unless the feature flag is on, it replaces the length prepender in the
 * device's inbound pipeline with an encrypting encoder. It then sends a set request built from the
 * body through the PreAdopter singleton. The encoder swap is done before the send.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.feature.FeatureFlags;
import com.elranex.eap.server.codec.EncryptingFrameEncoder;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.adopt.PreAdopter;
import com.elranex.eap.net.session.ConnectionRegistry;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.messaging.MessageFactory;
import com.elranex.eap.record.DeviceRecords;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigApplyHandler extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void handleEvent(Event event) {
        Message in = event.getIn();
        if (in.getMessageContent() instanceof EapConfigBody) {
            String mac = event.getDeviceId();
            EapConfigBody body = (EapConfigBody) in.getMessageContent();

            AbstractDevice device = DeviceContext.getDevice(mac);
            // Moving the MAC between the two maps takes the device out of AdoptTimeoutChecker's
            // scan and puts it into ConnectedTimeoutChecker's scan.
            ConnectionRegistry.removeAdoptConnection(mac);
            ConnectionRegistry.addManageConnection(mac);
            // ConnectedTimeoutChecker reads this device's timeout from
            // DeviceRecords.getTimeoutSeconds, so the record is added together with the manage
            // entry.
            DeviceRecords.add(mac);

            // The encoder is replaced only when FeatureFlags reports disabled; otherwise the
            // pipeline is left as it is.
            if (!FeatureFlags.isEnabled()) {
                replaceCipherHandler(device);
            }

            EapMessage reqMsg = MessageFactory.buildSetRequest(device, body);
            PreAdopter.getInstance().sendToChannel(mac, reqMsg);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

    /**
     * Replaces the pipeline's LengthFieldPrepender with an EncryptingFrameEncoder built from the
     * session's symmetric key, named after the encoder's simple class name plus "#0". It requires
     * a session with an inbound channel for the device and a pipeline that still holds a
     * LengthFieldPrepender.
     */
    private void replaceCipherHandler(AbstractDevice device) {
        String mac = device.getDeviceId();
        ChannelHandlerContext ctx = SessionRegistry.getInChannel(mac);
        byte[] symmetricKey = SessionRegistry.getSymmetricKey(mac);

        ChannelPipeline pipeline = ctx.pipeline();
        pipeline.replace(
                pipeline.get(LengthFieldPrepender.class),
                EncryptingFrameEncoder.class.getSimpleName()+"#0",
                new EncryptingFrameEncoder(NettyConfig.packetLengthFieldLength, symmetricKey));
    }

}
