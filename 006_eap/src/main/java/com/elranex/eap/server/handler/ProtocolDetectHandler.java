/*
 * Chooses, once per new connection, which protocol stack the channel uses, then removes itself.
 * channelActive looks up a session key by the peer's IP and port. With a key it installs the L2
 * chain: plain length-prefixed framing or cipher codecs, depending on the encryption switch,
 * ending in an EapServerHandler on the shared executor. Without a key it installs the L3 chain,
 * which ends in UnificationHandler; that handler can switch the pipeline later.
 */
package com.elranex.eap.server.handler;

import com.elranex.eap.core.codec.manage.DecryptingDecoder;
import com.elranex.eap.core.codec.manage.EncryptingEncoder;
import com.elranex.eap.core.codec.manage.MessageDecoder;
import com.elranex.eap.core.codec.manage.MessageEncoder;
import com.elranex.eap.core.constant.FrameConstants;
import com.elranex.eap.core.device.SessionRegistry;
import com.elranex.eap.core.channel.ChannelUtil;
import com.elranex.eap.feature.FeatureSwitch;
import com.elranex.eap.server.EapServer;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolDetectHandler extends ChannelInboundHandlerAdapter {
    private final Logger log = LoggerFactory.getLogger(getClass());

    private ChannelHandlerContext ctx;
    /**
     * Session key found for this peer, handed to both cipher codecs; null selects the L3 chain.
     */
    byte[] key;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        this.ctx = ctx;

        String ip = ChannelUtil.getRemoteIp(ctx);
        int port = ChannelUtil.getRemotePort(ctx);

        key = SessionRegistry.findKey(ip, port);
        if (key != null) {
            log.debug("Init L2 handler for ip: {}, port: {}", ip, port);
            addL2Handlers(ctx.pipeline());
        } else {
            log.debug("Init L3 handler for ip: {}, port: {}", ip, port);
            addL3Handlers(ctx.pipeline());
        }

        // The new handlers were appended after this one, so once it is removed they sit at the
        // front of the pipeline.
        ctx.pipeline().remove(this);
    }

    private void addL3Handlers(ChannelPipeline pipeline) {
        // Length prefix of LENGTH_FIELD_LENGTH bytes at offset 0 counts only the body and is
        // stripped before MessageDecoder; L3 frames may reach MAX_UNIFIED_FRAME_LENGTH.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(FrameConstants.MAX_UNIFIED_FRAME_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH));
        pipeline.addLast(new MessageDecoder());
        // No encoder or EapServerHandler on this path; UnificationHandler replaces these decoders
        // when a PRE_CONNECT_INFO message arrives.
        pipeline.addLast(new UnificationHandler());
    }

    private void addL2Handlers(ChannelPipeline pipeline) {
        if (FeatureSwitch.isEncryptionDisabled()) {
            addFramingHandlers(pipeline);
        } else {
            addCipherHandlers(pipeline);
        }
        log.debug("Manage handler adjust: " + pipeline.names());
    }

    private void addCipherHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new EncryptingEncoder(FrameConstants.MAX_FRAME_LENGTH, FrameConstants.LENGTH_FIELD_LENGTH, FrameConstants.LENGTH_FIELD_LENGTH, key));
        pipeline.addLast(new MessageDecoder());
        pipeline.addLast(new DecryptingDecoder(FrameConstants.LENGTH_FIELD_LENGTH, key));
        pipeline.addLast(new MessageEncoder());
        // Named "handler" and run on EapServer.executorGroup instead of the channel's event loop.
        pipeline.addLast(EapServer.executorGroup, "handler", new EapServerHandler());
    }

    private void addFramingHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new LengthFieldBasedFrameDecoder(FrameConstants.MAX_FRAME_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH, 0, FrameConstants.LENGTH_FIELD_LENGTH));
        pipeline.addLast(new MessageDecoder());
        // Outbound counterpart of the frame decoder; Netty runs outbound handlers last to first,
        // so MessageEncoder output then gets a LENGTH_FIELD_LENGTH-byte prefix.
        pipeline.addLast(new LengthFieldPrepender(FrameConstants.LENGTH_FIELD_LENGTH));
        pipeline.addLast(new MessageEncoder());
        pipeline.addLast(EapServer.executorGroup, "handler", new EapServerHandler());
    }
}
