package com.elranex.eap.stubs;

import java.net.InetAddress;

import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.net.constants.TransportConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * The access-point stand-in's firmware fetch (see {@link ApStub}): on an UPGRADE_REQUEST it
 * connects to the controller's upgrade port, names itself with a plain PRE_CONNECT_INFO and
 * reads the file (the request's length, in raw bytes); then it answers UPGRADE_RESPONSE on the
 * manage connection (errcode 0 when the whole file came). The file is counted, not installed.
 */
final class ApUpgradeFetch {

    private final ApStub ap;

    private final ChannelHandlerContext manage;

    ApUpgradeFetch(ApStub ap, ChannelHandlerContext manage) {
        this.ap = ap;
        this.manage = manage;
    }

    void fetch(InetAddress controller, int port, int length) {
        Bootstrap b = new Bootstrap().group(ap.group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        ch.pipeline().addLast(new EapMessageEncoder());
                        ch.pipeline().addLast(new Reader(length));
                    }
                });
        ApStub.log("upgrade: fetching " + length + " bytes from " + controller.getHostAddress() + ":" + port);
        b.connect(controller, port).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess()) {
                reply(1, "upgrade connection failed: " + f.cause());
            }
        });
    }

    private void reply(int errcode, String why) {
        EapUpgradeRespBody body = new EapUpgradeRespBody();
        body.setErrcode(errcode);
        manage.writeAndFlush(ap.message(EapMessageType.UPGRADE_RESPONSE, body));
        ApStub.log("sent UPGRADE_RESPONSE errcode " + errcode + " (" + why + ")");
    }

    private final class Reader extends SimpleChannelInboundHandler<ByteBuf> {

        private final int length;

        private int received;

        private boolean replied;

        Reader(int length) {
            this.length = length;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.writeAndFlush(ap.message(EapMessageType.PRE_CONNECT_INFO, null));
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
            received += in.readableBytes();
            if (received >= length && !replied) {
                replied = true;
                reply(0, "received " + received + " bytes");
                ctx.close();
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (!replied) {
                replied = true;
                reply(1, "upgrade connection closed after " + received + " of " + length + " bytes");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }
}
