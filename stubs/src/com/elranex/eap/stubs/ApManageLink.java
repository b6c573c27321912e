package com.elranex.eap.stubs;

import java.net.InetAddress;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.domain.message.body.EapUpgradeBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.QueryInfo;
import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.net.commons.codec.LengthFieldEncrypter;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * The access-point stand-in's manage connection (see {@link ApStub}). The first message,
 * PRE_CONNECT_INFO, goes plain and names the AP; the controller then switches the connection to
 * the adopt key, so everything after it is encrypted both ways (LengthFieldEncrypter out,
 * DecryptingFrameDecoder in).
 */
final class ApManageLink {

    private static final String LENGTH = "length";

    private final ApStub ap;

    ApManageLink(ApStub ap) {
        this.ap = ap;
    }

    void connect(InetAddress controller) {
        Bootstrap b = new Bootstrap().group(ap.group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new DecryptingFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH,
                                TransportConfig.PACKET_LENGTH_FIELD_LEN, TransportConfig.PACKET_LENGTH_FIELD_LEN,
                                ap.key));
                        ch.pipeline().addLast(new EapMessageDecoder());
                        ch.pipeline().addLast(LENGTH, new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        ch.pipeline().addLast(new EapMessageEncoder());
                        ch.pipeline().addLast(new Handler(controller));
                    }
                });
        ApStub.log("manage connection to " + controller.getHostAddress() + ":" + TransportConfig.EAP_MANAGE_PORT);
        b.connect(controller, TransportConfig.EAP_MANAGE_PORT).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess()) {
                ap.resetToDiscovery("manage connection failed: " + f.cause());
            }
        });
    }

    private final class Handler extends SimpleChannelInboundHandler<EapMessage> {

        private final InetAddress controller;

        private ScheduledFuture<?> informs;

        Handler(InetAddress controller) {
            this.controller = controller;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.writeAndFlush(ap.message(EapMessageType.PRE_CONNECT_INFO, null)).addListener(f -> {
                ctx.pipeline().replace(LENGTH, LENGTH,
                        new LengthFieldEncrypter(TransportConfig.PACKET_LENGTH_FIELD_LEN, ap.key));
                // The controller rebuilds its pipeline when it reads PRE_CONNECT_INFO; encrypted
                // messages wait a moment so they are not read by its plain decoder.
                ctx.executor().schedule(() -> connected(ctx), 300, TimeUnit.MILLISECONDS);
            });
            ApStub.log("sent PRE_CONNECT_INFO on manage connection " + ctx.channel().localAddress());
        }

        private void connected(ChannelHandlerContext ctx) {
            if (ap.pendingSetReply) {
                ap.pendingSetReply = false;
                sendSetResponse(ctx, ap.pendingSetSequence);
            }
            informs = ctx.executor().scheduleAtFixedRate(() -> sendInform(ctx), 0, ap.informSeconds, TimeUnit.SECONDS);
            if (ap.portalClient != null) {
                ctx.executor().schedule(() -> sendPortalQuery(ctx), 1, TimeUnit.SECONDS);
            }
        }

        private void sendInform(ChannelHandlerContext ctx) {
            EapInformBody body = new EapInformBody();
            body.setDeviceInfo(ap.deviceInfo());
            ctx.writeAndFlush(ap.message(EapMessageType.INFORM_REQUEST, body));
            ApStub.log("sent INFORM_REQUEST");
        }

        private void sendSetResponse(ChannelHandlerContext ctx, Integer sequenceId) {
            EapConfigRespBody body = new EapConfigRespBody();
            body.setErrcode(0);
            body.setSequenceId(sequenceId);
            ctx.writeAndFlush(ap.message(EapMessageType.SET_RESPONSE, body));
            ApStub.log("sent SET_RESPONSE (sequenceId " + sequenceId + ")");
        }

        private void sendPortalQuery(ChannelHandlerContext ctx) {
            QueryInfo info = new QueryInfo();
            info.setClientMac(ap.portalClient);
            info.setSsid(ap.portalSsid);
            info.setRadioId(0);
            PortalQueryBody body = new PortalQueryBody();
            body.getQueryInfos().add(info);
            ctx.writeAndFlush(ap.message(EapMessageType.EVENT_PORTAL_QUERY, body));
            ApStub.log("sent EVENT_PORTAL_QUERY for client " + ap.portalClient + " on SSID " + ap.portalSsid);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, EapMessage msg) {
            EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(msg.getHeader().getType());
            ApStub.log("received " + type + " on manage connection");
            if (type == EapMessageType.SET_REQUEST) {
                EapConfigBody body = (EapConfigBody) msg.getBody();
                if (ap.applySetting(body)) {
                    sendSetResponse(ctx, body.getSequenceId());
                }
            } else if (type == EapMessageType.EVENT_PORTAL_AUTH && msg.getBody() instanceof AuthorizationBody) {
                for (AuthedUser user : ((AuthorizationBody) msg.getBody()).getAuthedUsers()) {
                    ApStub.log("portal client " + user.getClientMac() + " on SSID " + user.getSsid() + " radio "
                            + user.getRadioId() + (user.getAuthedResult() == 1
                                    ? " authorized until " + user.getEndTime() : " not authorized"));
                }
            } else if (type == EapMessageType.UPGRADE_REQUEST && msg.getBody() instanceof EapUpgradeBody) {
                EapUpgradeBody body = (EapUpgradeBody) msg.getBody();
                new ApUpgradeFetch(ap, ctx).fetch(controller, body.getPort(), body.getLength());
            } else if (type == EapMessageType.FORGET_REQUEST || type == EapMessageType.FORGET_REQUEST_NO_RESET) {
                ctx.writeAndFlush(ap.message(EapMessageType.FORGET_RESPONSE, null))
                        .addListener(ChannelFutureListener.CLOSE);
                ApStub.log("sent FORGET_RESPONSE, forgetting the controller");
                ap.key = null;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (informs != null) {
                informs.cancel(false);
            }
            ap.resetToDiscovery("manage connection closed");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ApStub.log("manage connection error: " + cause);
            ctx.close();
        }
    }
}
