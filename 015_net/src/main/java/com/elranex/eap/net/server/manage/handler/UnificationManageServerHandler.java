/*
 * Switches a device's channel from its first-contact decoding to the management chain once that
 * device sends a PRE_CONNECT_INFO message. channelRead stores the context and passes each decoded
 * EapMessage to handleMessage, which needs a header, a device known to DeviceContext and that
 * message type. It then copies the device's key and rebuilds the pipeline: the length-field
 * decoder and message decoder are removed, a new chain ending in EapManageServerHandler is
 * appended, and this handler removes itself. Any other message is forwarded to the next inbound
 * handler.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.debug.Debug;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;
import com.elranex.eap.net.commons.codec.LengthFieldEncrypter;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnificationManageServerHandler extends ChannelInboundHandlerAdapter {
    /**
     * Instance of {@link Logger}.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * Current device mac.
     */
    private String deviceId;
    
    /**
     * Current device key.
     */
    private byte[] key;
    
    /**
     * Context of current channel.
     */
    private ChannelHandlerContext ctx;
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Must be set before handleMessage, which reads this field to reach the pipeline.
        this.ctx = ctx;
        logger.debug("Unification manage server handler ctx: " + ctx + ", pipeline: " + ctx.pipeline().names());
        // Assumes an earlier decoder has already produced an EapMessage; any other object throws
        // ClassCastException.
        EapMessage eapMsg = (EapMessage) msg;
        boolean handled = handleMessage(eapMsg);
        if (!handled) {
            logger.debug("handle message failed for mac :" + deviceId);
            // Only messages this handler did not act on go further; a PRE_CONNECT_INFO message is
            // consumed here.
            ctx.fireChannelRead(msg);
        }
    }
    
    private boolean handleMessage(EapMessage eapMsg) {
        EapHeader header = eapMsg.getHeader();
        if (header == null) {
            return false;
        }
        String mac = header.getMac();
        // Set before the device lookup, so the log line above reports the MAC even for an unknown
        // device. A message without a header leaves the previous value.
        deviceId = mac;
        AbstractDevice device = DeviceContext.getDevice(deviceId);
        if (null == device) {
            return false;
        }
        EapMessageType eapMsgType = EapMessageType.getEapMessageTypeByIntValue(header.getType());
        logger.debug("Receive " + eapMsgType + " message for mac :" + mac);
        // Only this type triggers the switch. The key is cloned, so the new handlers get their own
        // copy of the array rather than the one held by ApContextHolder.
        if (eapMsgType == EapMessageType.PRE_CONNECT_INFO) {
            // obtain key from context
            key = ApContextHolder.getKey(mac).clone();
            // re-construct pipeline
            reInitHandlers(ctx.pipeline());
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Both decoders are looked up before either is removed. Pipeline removal throws if either is
     * missing. New handlers go to the tail, so this handler is removed last.
     */
    private void reInitHandlers(ChannelPipeline pipeline) {
        LengthFieldBasedFrameDecoder lengthFieldDecoder = pipeline
                .get(LengthFieldBasedFrameDecoder.class);
        EapMessageDecoder messageDecoder = pipeline.get(EapMessageDecoder.class);
        pipeline.remove(messageDecoder);
        pipeline.remove(lengthFieldDecoder);
        // In debug mode frames carry a plain length field; otherwise the device key is used for
        // both directions.
        if (Debug.isDebug()) {
            initHandlersNoEncryption(pipeline);
        } else {
            initHandlersWithEncryption(pipeline);
        }
        // remove itself
        pipeline.remove(this);
        logger.debug("Manage handler adjust: " + pipeline.names());
    }
    
    private void initHandlersWithEncryption(ChannelPipeline pipeline) {
        // Inbound data is decrypted and framed, then decoded into EapMessage. Outbound handlers
        // run from the tail toward the head, so EapMessageEncoder runs before
        // LengthFieldEncrypter.
        pipeline.addLast(new DecryptingFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH,
                TransportConfig.PACKET_LENGTH_FIELD_LEN, TransportConfig.PACKET_LENGTH_FIELD_LEN, key));
        pipeline.addLast(new EapMessageDecoder());
        pipeline.addLast(new LengthFieldEncrypter(TransportConfig.PACKET_LENGTH_FIELD_LEN, key));
        pipeline.addLast(new EapMessageEncoder());
        // Takes every decoded message once the switch is done.
        pipeline.addLast(new EapManageServerHandler());
    }
    
    private void initHandlersNoEncryption(ChannelPipeline pipeline) {
        // The length field sits at offset 0, counts only the body, and is stripped. With a field
        // of value 10, the decoder waits for the field plus 10 bytes and passes on just those 10.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH, 0,
                TransportConfig.PACKET_LENGTH_FIELD_LEN, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
        pipeline.addLast(new EapMessageDecoder());
        // Writes the encoded body's length into a field of the same size, matching the decoder
        // above.
        pipeline.addLast(new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
        pipeline.addLast(new EapMessageEncoder());
        pipeline.addLast(new EapManageServerHandler());
    }
}
