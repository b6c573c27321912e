/*
 * Chooses the codec stack for a management connection when it becomes active. If SessionRegistry
 * has a symmetric key for the remote IP and port, it builds the L2 stack at once, plain or
 * encrypted depending on FeatureFlags, ending in ManageServerHandler on the business executor.
 * Otherwise it builds an L3 stack of length decoder, message decoder and UnificationHandler.
 * Either way the selector then removes itself, so it acts once per connection.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.feature.FeatureFlags;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;
import com.elranex.eap.server.codec.EapMessageDecoder;
import com.elranex.eap.server.codec.EapMessageEncoder;
import com.elranex.eap.server.codec.EncryptingFrameEncoder;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.server.manage.EapServer;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.messaging.AddressUtil;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineSelectorHandler extends ChannelInboundHandlerAdapter {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private ChannelHandlerContext context;

    /**
     * Set in channelActive before any pipeline is built, because addEncryptedHandlers passes it to
     * both the decrypting decoder and the encrypting encoder.
     */
    byte[] key;

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
        context = ctx;
        String ip = AddressUtil.remoteIp(ctx);
        int port = AddressUtil.remotePort(ctx);
        key = SessionRegistry.findSymmetricKey(ip, port);
        if (key != null) {
            logger.debug("Init L2 handler for ip: {}, port: {}", ip, port);
            configureL2Pipeline(ctx.pipeline());
        } else {
            logger.debug("Init L3 handler for ip: {}, port: {}", ip, port);
            configureL3Pipeline(ctx.pipeline());
        }
        ctx.pipeline().remove(this);
    }

    private void configureL3Pipeline(ChannelPipeline pipeline) {
        // Reads the length prefix and then strips it. Example: with a 4-byte field, a 104-byte
        // frame whose prefix says 100 yields just the 100-byte body. Frames over
        // maxAdoptFrameLength are rejected.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(NettyConfig.maxAdoptFrameLength,
                                                          0,
                                                          NettyConfig.packetLengthFieldLength,
                                                          0,
                                                          NettyConfig.packetLengthFieldLength));
        pipeline.addLast(new EapMessageDecoder());

        pipeline.addLast(new UnificationHandler());
    }

    private void configureL2Pipeline(ChannelPipeline pipeline) {
        // An enabled flag selects plain framing; a disabled flag selects encryption.
        if (FeatureFlags.isEnabled()) {
            addPlainHandlers(pipeline);
        } else {
            addEncryptedHandlers(pipeline);
        }
        logger.debug("Manage handler adjust: " + pipeline.names());
    }

    private void addEncryptedHandlers(ChannelPipeline pipeline) {
        pipeline.addLast(new DecryptingFrameDecoder(NettyConfig.maxInformFrameLength,
                                                    NettyConfig.packetLengthFieldLength,
                                                    NettyConfig.packetLengthFieldLength,
                                                    key));
        pipeline.addLast(new EapMessageDecoder());
        // Netty runs outbound handlers from the tail backwards, so EapMessageEncoder produces the
        // bytes first and EncryptingFrameEncoder then frames them. LengthFieldPrepender follows
        // the same order in the plain stack.
        pipeline.addLast(new EncryptingFrameEncoder(NettyConfig.packetLengthFieldLength, key));
        pipeline.addLast(new EapMessageEncoder());
        // Registered under the name "handler" on the shared business executor, so dispatch runs
        // off the channel's I/O thread.
        pipeline.addLast(EapServer.businessExecutor, "handler", new ManageServerHandler());
    }

    private void addPlainHandlers(ChannelPipeline pipeline) {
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
