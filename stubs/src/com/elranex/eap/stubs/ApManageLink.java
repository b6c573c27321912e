package com.elranex.eap.stubs;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.elranex.eap.domain.eapstats.ClientStats;
import com.elranex.eap.domain.eapstats.RogueApStats;
import com.elranex.eap.domain.eapstats.TrafficStats;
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

        /** informs sent on this connection: the reported traffic grows with them */
        private long informCount;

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
            if (ap.client != null) {
                informCount++;
                body.setClients(Collections.singletonList(client(informCount)));
                TrafficStats traffic = new TrafficStats();
                // The radio traffic is made up, not counted from frames: each inform adds
                // 3000/5000 bytes and 3/5 packets. For example, the third inform reports 9000
                // bytes received and 15000 sent.
                traffic.setRxBytes(3000 * informCount);
                traffic.setTxBytes(5000 * informCount);
                traffic.setRxPackets(3 * informCount);
                traffic.setTxPackets(5 * informCount);
                body.setRadioTraffic2G(traffic);
            }
            if (ap.rogue != null) {
                body.setRogueApList(Collections.singletonList(rogue()));
            }
            ctx.writeAndFlush(ap.message(EapMessageType.INFORM_REQUEST, body));
            ApStub.log("sent INFORM_REQUEST" + (ap.client != null ? " with client " + ap.client : ""));
        }

        /** The --client as an inform lists it: on radio 0 of --client-ssid, its traffic growing per inform. */
        private ClientStats client(long n) {
            ClientStats client = new ClientStats();
            client.setMac(ap.client);
            client.setSsid(ap.clientSsid);
            client.setRadioId(0);
            // Apart from the MAC and SSID, every field here is a constant: IP, name, rate, RSSI,
            // SNR and CCQ. A real AP reports each client's measured values instead. Only the
            // traffic and the active time change, and both grow with n alone. For example, n = 3
            // with --inform 10 gives down 6000, up 3000 and "0 days 00:00:30".
            client.setIp("127.0.0.2");
            client.setDeviceName("it-client");
            client.setRate("144.0");
            client.setRssi(-50);
            client.setSnr(45);
            client.setCcq(100);
            client.setDown(2000 * n);
            client.setUp(1000 * n);
            long seconds = n * ap.informSeconds;
            client.setActiveTime(String.format("%d days %02d:%02d:%02d", seconds / 86400, seconds / 3600 % 24,
                    seconds / 60 % 60, seconds % 60));
            return client;
        }

        /** The --rogue as the AP's scan sees it: an open AP on 2.4 GHz channel 6. */
        private RogueApStats rogue() {
            RogueApStats rogue = new RogueApStats();
            rogue.setMac(ap.rogue);
            rogue.setSsid("Neighbour");
            rogue.setChannel(6);
            rogue.setSecurityMode(0);
            rogue.setBeaconInterval(100);
            rogue.setSignal(-70);
            return rogue;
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
