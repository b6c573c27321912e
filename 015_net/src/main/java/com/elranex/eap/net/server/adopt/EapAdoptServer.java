/*
 * Builds a Netty TCP server whose pipeline cuts each connection's stream into length-prefixed
 * frames, decodes them for EapAdoptServerHandler and writes replies back encoded and
 * length-prefixed. The constructor only configures; run binds, stop closes the channel and both
 * event loop groups.
 */
package com.elranex.eap.net.server.adopt;

import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.server.adopt.handler.EapAdoptServerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * TCP server the APs connect to after a pre-adopt request. The pipeline is plain length framing;
 * NetInitialSettingSyncEventListener later swaps the LengthFieldPrepender for an encrypter.
 */
public class EapAdoptServer {

    private final EventLoopGroup bossGroup = new NioEventLoopGroup();

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    private final ServerBootstrap bootstrap = new ServerBootstrap();

    private final int port;

    private Channel channel;

    public EapAdoptServer(int port) {
        this.port = port;
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_BACKLOG, 100)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // The length field sits at offset 0 and is stripped (last argument), so
                        // EapMessageDecoder sees only the message bytes; a frame over
                        // MAX_ADOPT_FRAME_LENGTH fails as a DecoderException, on which the handler
                        // closes the channel without logging.
                        pipeline.addLast(new LengthFieldBasedFrameDecoder(TransportConfig.MAX_ADOPT_FRAME_LENGTH, 0,
                                TransportConfig.PACKET_LENGTH_FIELD_LEN, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        pipeline.addLast(new EapMessageDecoder());
                        // Writes pass from the tail, so EapMessageEncoder runs first and this
                        // prepender then puts the encoded size in front: an n-byte message goes
                        // out as n written in PACKET_LENGTH_FIELD_LEN bytes, then the message.
                        pipeline.addLast(new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        pipeline.addLast(new EapMessageEncoder());
                        // A new handler per channel, since it keeps the connection's device id in
                        // a field.
                        pipeline.addLast(new EapAdoptServerHandler());
                    }
                });
    }

    /**
     * Binds the adopt port and returns once it is bound.
     */
    public void run() throws InterruptedException {
        channel = bootstrap.bind(port).sync().channel();
    }

    public void stop() {
        // Null when run was never called or its bind threw.
        if (channel != null) {
            channel.close();
        }
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
