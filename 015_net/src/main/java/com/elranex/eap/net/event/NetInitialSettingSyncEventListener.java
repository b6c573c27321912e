/*
 * Moves an AP from adoption to management once an EapConfigBody arrives. The adopt connection for
 * its MAC is destroyed, then a manage connection and an AP timeout are set up. Unless debug mode
 * is on, the channel pipeline is switched to encrypted framing. Finally the initial set request is
 * built from the body and sent through the adopt service. The pipeline switch happens before the
 * set request is built and sent.
 */
package com.elranex.eap.net.event;

import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.debug.Debug;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.Event;
import com.elranex.eap.device.handler.AbstractEventHandler;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.Message;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.commons.codec.LengthFieldEncrypter;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApConnectionHolder;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.service.EapAdoptServiceImpl;
import com.elranex.eap.messaging.MessageFactory;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * initial eap network也包括部分 set ap pcs, we need build a new set req,
 */
public class NetInitialSettingSyncEventListener extends AbstractEventHandler {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void handleEvent(Event event) {
        Message msg = event.getIn();

        // Other content types are ignored, so none of the connection, timeout or pipeline changes
        // happen.
        if (msg.getMessageContent() instanceof EapConfigBody) {
            // get config response;
            String mac = event.getDeviceId();
            EapConfigBody body = (EapConfigBody) msg.getMessageContent();

            AbstractDevice device = DeviceContext.getDevice(mac);

            // destroy
            ApConnectionHolder.destroyAdoptConnection(mac);

            // init manage connection
            ApConnectionHolder.initManageConnection(mac);

            // do manage
            ApTimeoutHolder.initApTimeout(mac);

            // switch to encrypter unless in debug mode
            if (!Debug.isDebug()) {
                // In debug mode the LengthFieldPrepender stays in the pipeline, so outbound frames
                // keep a plain length prefix with no encryption.
                switchToEncrypter(device);
            }

            // send set request
            EapMessage message = MessageFactory.buildSetRequest(device, body);
            EapAdoptServiceImpl.getInstance().initSetting(mac, message);
        }
    }

    @Override
    protected Message createMessage() {
        return null;
    }

    /**
     * switch pipeline to encrypted transport
     */
    private void switchToEncrypter(AbstractDevice device) {
        String mac = device.getDeviceId();

        // for this mac
        ChannelHandlerContext adoptCtx = ApContextHolder.getAdoptContext(mac);

        // key
        byte[] key = ApContextHolder.getKey(mac);

        // channel pipeline
        ChannelPipeline pipeline = adoptCtx.pipeline();

        // replace length field prepender with encrypter
        ChannelHandler oldHandler = pipeline.get(LengthFieldPrepender.class);

        // The encrypter takes the old handler's position, so the order of handlers in the pipeline
        // is kept. It is registered under its simple class name plus "#0". It keeps the
        // length-field width from TransportConfig.PACKET_LENGTH_FIELD_LEN and encrypts with the
        // key stored for this MAC in ApContextHolder.
        pipeline.replace(
                oldHandler,
                LengthFieldEncrypter.class.getSimpleName() + "#0",
                new LengthFieldEncrypter(TransportConfig.PACKET_LENGTH_FIELD_LEN, key)
        );
    }

}
