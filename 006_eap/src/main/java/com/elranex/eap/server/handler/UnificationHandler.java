/*
 * Waits on an L3 connection for the PRE_CONNECT_INFO message that moves it to the device
 * management protocol. For each decoded message it reads the MAC from the header. For a device
 * known to DeviceContext, that message triggers a pipeline switch: the L3 decoders are removed and
 * the plain or cipher chain is added, using a copy of the device's session key. An
 * EapServerHandler bound to that MAC is appended, then this handler removes itself. Every other
 * message is forwarded, unreleased, to the next handler.
 */
package com.elranex.eap.server.handler;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.core.codec.manage.DecryptingDecoder;
import com.elranex.eap.core.codec.manage.EncryptingEncoder;
import com.elranex.eap.core.codec.manage.MessageDecoder;
import com.elranex.eap.core.codec.manage.MessageEncoder;
import com.elranex.eap.core.constant.FrameConstants;
import com.elranex.eap.core.device.SessionRegistry;
import com.elranex.eap.feature.FeatureSwitch;
import com.elranex.eap.server.EapServer;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnificationHandler extends ChannelInboundHandlerAdapter {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private String mac;
    private byte[] key;
    private ChannelHandlerContext ctx;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        this.ctx = ctx;

        log.debug("Unification manage server handler ctx: " + ctx + ", pipeline: " + ctx.pipeline().names());
        EapMessage eapMsg = (EapMessage) msg;
        boolean isHandled = false;
        try {
            isHandled = dispatchMessage(eapMsg);
        } finally {
            // Released only after a pipeline switch; any other message is passed on unchanged.
            if (isHandled) {
                ReferenceCountUtil.release(msg);
            } else {
                log.debug("handle message failed for mac :" + mac);
                ctx.fireChannelRead(msg);
            }
        }
    }

    private boolean dispatchMessage(EapMessage eapMsg) {
        EapHeader header = eapMsg.getHeader();
        if (header == null) {
            return false;
        }

        // Overwritten on every message, so the new EapServerHandler is bound to the MAC from the
        // PRE_CONNECT_INFO header.
        mac = header.getMac();
        // Messages from devices that DeviceContext does not know are forwarded without a switch.
        if (null == DeviceContext.getDevice(mac)) {
            return false;
        }

        EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(header.getType());

        if (log.isDebugEnabled()) {
            log.debug("Receive {} message for mac {}, remote ip: {}.",
                    type, mac, ctx.channel() != null ? ctx.channel().remoteAddress() : null);
        }

        if (type == EapMessageType.PRE_CONNECT_INFO) {
            // Cloned so the codecs built below hold their own array, unaffected by later writes to
            // the registry's copy.
            key = SessionRegistry.getKey(mac).clone();

            switchPipeline(ctx.pipeline());

            return true;
        }

        // passed on to the next handler
        return false;
    }

    private void switchPipeline(ChannelPipeline pipeline) {
        // Both L3 decoders go before the new chain is appended; otherwise inbound bytes would pass
        // through two frame decoders and two MessageDecoders.
        pipeline.remove(pipeline.get(MessageDecoder.class));
        pipeline.remove(pipeline.get(LengthFieldBasedFrameDecoder.class));

        if (FeatureSwitch.isEncryptionDisabled()) {
            addFramingHandlers(pipeline);
        } else {
            addCipherHandlers(pipeline);
        }

        // Removed only after the new chain is in place; the triggering message is released by
        // channelRead and never reaches the new EapServerHandler.
        pipeline.remove(this);

        log.debug("Manage handler adjust {}", pipeline.names());
    }

    private void addCipherHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new EncryptingEncoder(FrameConstants.MAX_FRAME_LENGTH, FrameConstants.LENGTH_FIELD_LENGTH, FrameConstants.LENGTH_FIELD_LENGTH, key));
        pipeline.addLast(new MessageDecoder());
        pipeline.addLast(new DecryptingDecoder(FrameConstants.LENGTH_FIELD_LENGTH, key));
        pipeline.addLast(new MessageEncoder());
        // Unlike on the L2 path in ProtocolDetectHandler, this EapServerHandler starts bound to
        // the MAC, so later messages with another MAC are rejected.
        pipeline.addLast(EapServer.executorGroup, "handler", new EapServerHandler(mac));
    }

    private void addFramingHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new LengthFieldBasedFrameDecoder(FrameConstants.MAX_FRAME_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH));
        pipeline.addLast(new MessageDecoder());
        pipeline.addLast(new LengthFieldPrepender(FrameConstants.LENGTH_FIELD_LENGTH));
        pipeline.addLast(new MessageEncoder());
        pipeline.addLast(EapServer.executorGroup, "handler", new EapServerHandler(mac));
    }
}
