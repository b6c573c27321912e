/*
 * Last handler of the L3 stack; it upgrades the connection once a known device announces itself.
 * When DeviceContext knows the message's MAC and the type is PRE_CONNECT_INFO, it copies that
 * device's symmetric key and drops the L3 decoders. It then appends the L2 stack, plain or
 * encrypted per FeatureFlags, and removes itself. That message is consumed, and every other
 * message is passed on unchanged.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.feature.FeatureFlags;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;
import com.elranex.eap.server.codec.EapMessageDecoder;
import com.elranex.eap.server.codec.EapMessageEncoder;
import com.elranex.eap.server.codec.EncryptingFrameEncoder;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.server.manage.EapServer;
import com.elranex.eap.net.session.SessionRegistry;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnificationHandler extends ChannelInboundHandlerAdapter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private String mac;

    private byte[] key;

    private ChannelHandlerContext context;

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        context = ctx;
        logger.debug("Unification manage server handler ctx: " + ctx + ", pipeline: " + ctx.pipeline().names());
        EapMessage message = (EapMessage) msg;
        // processMessage returns true only after a pipeline switch. A missing header, an unknown
        // device or any other type forwards the message.
        if (!processMessage(message)) {
            logger.debug("handle message failed for mac :" + mac);
            ctx.fireChannelRead(msg);
        }
    }

    private boolean processMessage(EapMessage message) {
        boolean result = false;
        EapHeader header = message.getHeader();
        if (header == null) {
            return result;
        }

        String mac = header.getMac();
        this.mac = mac;
        if (null == DeviceContext.getDevice(mac)) {
            return result;
        }

        EapMessageType messageType = EapMessageType.getEapMessageTypeByIntValue(header.getType());
        logger.debug("Receive " + messageType + " message for mac :" + mac);
        if (messageType == EapMessageType.PRE_CONNECT_INFO) {
            // clone gives this channel its own copy, so the codecs built below keep the key even
            // if the registry's array changes later. If the lookup yields null, this line throws.
            key = SessionRegistry.getSymmetricKey(mac).clone();
            switchPipeline(context.pipeline());
            result = true;
        }

        return result;
    }

    private void switchPipeline(ChannelPipeline pipeline) {
        // Removal must come before adding, because pipeline.get(Class) returns the first matching
        // handler and the framed stack adds new handlers of both these classes.
        pipeline.remove(pipeline.get(EapMessageDecoder.class));
        pipeline.remove(pipeline.get(LengthFieldBasedFrameDecoder.class));

        if (FeatureFlags.isEnabled()) {
            addFramedHandlers(pipeline);
        } else {
            addEncryptedHandlers(pipeline);
        }

        // The new handlers were appended after this one, so removing it last leaves the L2
        // decoders, encoders and ManageServerHandler at the tail of the pipeline.
        pipeline.remove(this);
        logger.debug("Manage handler adjust: " + pipeline.names());
    }

    private void addEncryptedHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new DecryptingFrameDecoder(NettyConfig.maxInformFrameLength,
                                                    NettyConfig.packetLengthFieldLength,
                                                    NettyConfig.packetLengthFieldLength,
                                                    key));
        pipeline.addLast(new EapMessageDecoder());
        pipeline.addLast(new EncryptingFrameEncoder(NettyConfig.packetLengthFieldLength, key));
        pipeline.addLast(new EapMessageEncoder());
        // Same layout PipelineSelectorHandler builds when a key is already known: decrypt, decode,
        // encrypt, encode, then ManageServerHandler on the business executor.
        pipeline.addLast(EapServer.businessExecutor, "handler", new ManageServerHandler());
    }

    private void addFramedHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new LengthFieldBasedFrameDecoder(NettyConfig.maxInformFrameLength,
                                                          0,
                                                          NettyConfig.packetLengthFieldLength,
                                                          0,
                                                          NettyConfig.packetLengthFieldLength));
        pipeline.addLast(new EapMessageDecoder());
        pipeline.addLast(new LengthFieldPrepender(NettyConfig.packetLengthFieldLength));
        pipeline.addLast(new EapMessageEncoder());
        pipeline.addLast(EapServer.businessExecutor, "handler", new ManageServerHandler());
    }
}
