package com.elranex.eap.stubs;

import java.net.InetAddress;
import java.util.Arrays;

import com.elranex.eap.core.crypto.CryptoUtil;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.ErrorCode;
import com.elranex.eap.domain.message.body.AdoptRequestBody;
import com.elranex.eap.domain.message.body.AdoptRespBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * The access-point stand-in's adopt connection (see {@link ApStub}): plain length-framed JSON to
 * the controller's adopt port. After the ADOPT_RESPONSE the controller encrypts what it sends
 * here (the initial SET_REQUEST), so the inbound frame decoder becomes the project's
 * DecryptingFrameDecoder with the key from the adopt request. When the controller closes the
 * connection after that setting, the manage connection is opened.
 */
final class ApAdoptLink {

    private static final String FRAME = "frame";

    private final ApStub ap;

    ApAdoptLink(ApStub ap) {
        this.ap = ap;
    }

    void connect(InetAddress controller) {
        Bootstrap b = new Bootstrap().group(ap.group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(FRAME, new LengthFieldBasedFrameDecoder(
                                TransportConfig.MAX_ADOPT_FRAME_LENGTH, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN,
                                0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        ch.pipeline().addLast(new EapMessageDecoder());
                        ch.pipeline().addLast(new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
                        ch.pipeline().addLast(new EapMessageEncoder());
                        ch.pipeline().addLast(new Handler());
                    }
                });
        ApStub.log("adopt connection to " + controller.getHostAddress() + ":" + TransportConfig.EAP_ADOPT_PORT);
        b.connect(controller, TransportConfig.EAP_ADOPT_PORT).addListener((ChannelFutureListener) f -> {
            if (!f.isSuccess()) {
                ap.resetToDiscovery("adopt connection failed: " + f.cause());
            }
        });
    }

    private final class Handler extends SimpleChannelInboundHandler<EapMessage> {

        private boolean adopted;

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.writeAndFlush(ap.message(EapMessageType.PRE_CONNECT_INFO, null));
            ApStub.log("sent PRE_CONNECT_INFO on adopt connection " + ctx.channel().localAddress());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, EapMessage msg) {
            EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(msg.getHeader().getType());
            ApStub.log("received " + type + " on adopt connection");
            // Without the flag, every ADOPT_REQUEST that has a body is accepted whatever user name
            // and password it carries, so refusal depends only on --refuse-adopt. A real AP
            // accepts or refuses by comparing those credentials with its own.
            if (type == EapMessageType.ADOPT_REQUEST && ap.refuseAdopt) {
                EapMessage refusal = ap.message(EapMessageType.ADOPT_RESPONSE, null);
                refusal.getHeader().setError(ErrorCode.FAILURE);
                ctx.writeAndFlush(refusal);
                ApStub.log("sent ADOPT_RESPONSE error " + ErrorCode.FAILURE + " (adoption refused: wrong user name/password)");
            } else if (type == EapMessageType.ADOPT_REQUEST && msg.getBody() instanceof AdoptRequestBody) {
                String hash = ((AdoptRequestBody) msg.getBody()).getHash();
                ap.key = Arrays.copyOf(CryptoUtil.decode(hash), TransportConfig.SYMMETRICAL_KEY_LEN);
                // From here on the controller encrypts what it sends on this connection.
                ctx.pipeline().replace(FRAME, FRAME, new DecryptingFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH,
                        TransportConfig.PACKET_LENGTH_FIELD_LEN, TransportConfig.PACKET_LENGTH_FIELD_LEN, ap.key));
                AdoptRespBody body = new AdoptRespBody();
                body.setDeviceInfo(ap.deviceInfo());
                body.setConfigVersion(ap.configVersion);
                ctx.writeAndFlush(ap.message(EapMessageType.ADOPT_RESPONSE, body));
                adopted = true;
                ApStub.log("sent ADOPT_RESPONSE (key taken from the adopt request's hash)");
            } else if (type == EapMessageType.SET_REQUEST) {
                EapConfigBody body = (EapConfigBody) msg.getBody();
                ap.pendingSetSequence = body == null ? null : body.getSequenceId();
                ap.pendingSetReply = ap.applySetting(body);
                ApStub.log("initial setting received (sequenceId " + ap.pendingSetSequence + ")"
                        + (ap.pendingSetReply ? ", answered on the manage connection" : ", nothing to answer"));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (adopted && ap.key != null) {
                ApStub.log("adopt connection closed by the controller");
                new ApManageLink(ap).connect(ap.managedBy);
            } else {
                ap.resetToDiscovery("adopt connection closed before adoption");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ApStub.log("adopt connection error: " + cause);
            ctx.close();
        }
    }
}
