package com.elranex.eap.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.elranex.eap.domain.eapsetting.ControllerInfo;
import com.elranex.eap.domain.eapstats.DeviceInfo;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.server.discovery.codec.DiscoveryMsgDecoder;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.LengthFieldPrepender;

/**
 * Stand-in for an access point (the APs are devices, not rebuilt here). It speaks the device
 * protocol through the project's own message and codec classes: EapMessage, EapHeader and the
 * bodies, the 015 encoders/decoders (EapMessageEncoder, EapMessageDecoder, LengthFieldEncrypter,
 * DiscoveryMsgDecoder) and the 004 DecryptingFrameDecoder, with the ports of netty.properties.
 * <ul>
 * <li>discovery: a DISCOVERY datagram to the controller's discovery port every --interval
 * seconds until it is adopted; the PRE_ADOPT_REQEUST that comes back names the controller
 * address to adopt through;</li>
 * <li>adopt ({@link ApAdoptLink}): PRE_CONNECT_INFO, the controller's ADOPT_REQUEST (the
 * symmetric key is the first symmetrical.key.len bytes of its hash), ADOPT_RESPONSE, then the
 * encrypted initial SET_REQUEST; with --refuse-adopt an ADOPT_RESPONSE with an error instead;</li>
 * <li>manage ({@link ApManageLink}): PRE_CONNECT_INFO, then encrypted INFORM_REQUEST every
 * --inform seconds (with the client of --client, on the SSID of --client-ssid, and radio traffic
 * when it is given; with the rogue AP of --rogue), SET_RESPONSE to each SET_REQUEST that carries a sequence id (logging a
 * reboot), an
 * EVENT_PORTAL_QUERY for the client of --portal-client (on the SSID of --portal-ssid) when it is
 * given, whose EVENT_PORTAL_AUTH answers are logged per client, FORGET_RESPONSE to a forget, and an upgrade
 * fetched from the upgrade server ({@link ApUpgradeFetch}) on UPGRADE_REQUEST.</li>
 * <li>settings ({@link #applySetting}): a SET_REQUEST's controller address (as the discovery
 * utility sends it) is applied, so once forgotten the AP sends its discovery there.</li>
 * </ul>
 * Every address it uses is on this machine (loopback); any other address is refused.
 * Started as {@code stubs/ap --controller 127.0.0.1 --mac AA-BB-CC-DD-EE-01}; it logs each
 * message to standard output.
 */
public final class ApStub {

    final String mac;
    final String ownIp;
    final String model;
    final String firmware;
    final String portalClient;
    final String portalSsid;
    /** MAC of a wireless client that each inform reports (--client), or null */
    final String client;
    /** SSID that the client of --client is on (--client-ssid) */
    final String clientSsid;
    /** MAC of a neighbouring AP that the AP's scan sees and each inform reports as rogue (--rogue), or null */
    final String rogue;
    /** where discovery goes: --controller, then the controller address of an applied setting */
    volatile InetAddress controller;
    final int informSeconds;
    private final int discoverySeconds;

    final EventLoopGroup group = new NioEventLoopGroup(2);
    private Channel discoveryChannel;

    /** set while an adopt or manage connection is open or being opened: discovery pauses */
    volatile boolean busy;

    /** symmetric key got from the adopt request; null until then */
    volatile byte[] key;

    /** configuration version the AP holds (0 as from the factory); reported in ADOPT_RESPONSE */
    volatile int configVersion;

    /**
     * --refuse-adopt: the AP answers the adopt request with an error, as an AP does whose own
     * user name/password are not the ones the controller sends (the stand-in can not read them:
     * the request carries them RSA-protected with the controller's own key)
     */
    volatile boolean refuseAdopt;

    /** controller address that the pre-adopt request named */
    volatile InetAddress managedBy;

    /** sequence id of a SET_REQUEST that came on the adopt connection and is answered on manage */
    volatile Integer pendingSetSequence;
    volatile boolean pendingSetReply;

    private ApStub(String controller, String mac, String ownIp, String model, String firmware, int discoverySeconds,
            int informSeconds, String portalClient, String portalSsid, String client, String clientSsid, String rogue) throws UnknownHostException {
        this.controller = loopback(controller);
        this.mac = mac;
        this.ownIp = loopback(ownIp).getHostAddress();
        this.model = model;
        this.firmware = firmware;
        this.discoverySeconds = discoverySeconds;
        this.informSeconds = informSeconds;
        this.portalClient = portalClient;
        this.portalSsid = portalSsid;
        this.client = client;
        this.clientSsid = clientSsid;
        this.rogue = rogue;
    }

    public static void main(String[] args) throws Exception {
        String controller = "127.0.0.1";
        String mac = "AA-BB-CC-DD-EE-01";
        String ip = "127.0.0.1";
        String model = "EAP225";
        String firmware = "2.0.0 Build 20170101 Rel. 10000";
        String portalClient = null;
        String portalSsid = null;
        String client = null;
        String clientSsid = null;
        String rogue = null;
        int interval = 5;
        int inform = 10;
        boolean refuseAdopt = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--controller": controller = args[++i]; break;
                case "--mac": mac = args[++i]; break;
                case "--ip": ip = args[++i]; break;
                case "--model": model = args[++i]; break;
                case "--firmware": firmware = args[++i]; break;
                case "--interval": interval = Integer.parseInt(args[++i]); break;
                case "--inform": inform = Integer.parseInt(args[++i]); break;
                case "--portal-client": portalClient = args[++i]; break;
                case "--portal-ssid": portalSsid = args[++i]; break;
                case "--client": client = args[++i]; break;
                case "--client-ssid": clientSsid = args[++i]; break;
                case "--rogue": rogue = args[++i]; break;
                case "--refuse-adopt": refuseAdopt = true; break;
                default:
                    System.err.println("usage: ap --controller 127.0.0.1 --mac AA-BB-CC-DD-EE-01 [--ip 127.0.0.1]"
                            + " [--model M] [--firmware F] [--interval s] [--inform s] [--portal-client MAC]"
                            + " [--portal-ssid SSID] [--client MAC] [--client-ssid SSID] [--rogue MAC] [--refuse-adopt]");
                    System.exit(2);
            }
        }
        ApStub ap = new ApStub(controller, mac.toUpperCase(), ip, model, firmware, interval, inform, portalClient,
                portalSsid, client, clientSsid, rogue);
        ap.refuseAdopt = refuseAdopt;
        Runtime.getRuntime().addShutdownHook(new Thread(ap.group::shutdownGracefully));
        try {
            ap.startDiscovery();
        } catch (Throwable e) {
            // the event loop threads would keep a failed stand-in alive
            e.printStackTrace();
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    /** Resolves an address and refuses any that is not loopback. */
    static InetAddress loopback(String host) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("only loopback addresses are used: " + host);
        }
        return address;
    }

    static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " ap " + text);
        System.out.flush();
    }

    /** A message of the given type from this AP, with the protocol version of netty.properties. */
    EapMessage message(EapMessageType type, MessageBody body) {
        EapHeader header = new EapHeader();
        header.setVersion(TransportConfig.EAP_PROTO_VERSION);
        header.setType(type.getIntValue());
        header.setMac(mac);
        header.setError(0);
        EapMessage msg = new EapMessage();
        msg.setHeader(header);
        msg.setBody(body);
        return msg;
    }

    DeviceInfo deviceInfo() {
        DeviceInfo info = new DeviceInfo();
        info.setModel(model);
        info.setModelVersion("1.0");
        info.setHardwareVersion("1.0");
        info.setFirmwareVersion(firmware);
        info.setIp(ownIp);
        long up = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
        // as the APs report it: "D days HH:MM:SS"
        info.setUpTime(String.format("%d days %02d:%02d:%02d", up / 86400, up / 3600 % 24, up / 60 % 60, up % 60));
        // Unlike a real AP, which reports its actual load, the CPU and memory figures are fixed at
        // 1 and 20 in every report.
        info.setCpuUti(1);
        info.setMemUti(20);
        info.setWirelessLinked(false);
        info.setFactory(key == null);
        return info;
    }

    private void startDiscovery() throws InterruptedException {
        Bootstrap b = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) {
                        ch.pipeline().addLast(new DiscoveryMsgDecoder());
                        ch.pipeline().addLast(new PreAdoptHandler());
                    }
                });
        discoveryChannel = b.bind(new InetSocketAddress(ownIp, 0)).sync().channel();
        log(mac + " discovery from " + discoveryChannel.localAddress() + " to " + controller.getHostAddress() + ":"
                + TransportConfig.EAP_DISCOVERY_PORT);
        group.scheduleAtFixedRate(this::sendDiscovery, 0, discoverySeconds, TimeUnit.SECONDS);
    }

    private void sendDiscovery() {
        if (busy) {
            return;
        }
        DiscoveryBody body = new DiscoveryBody();
        body.setDeviceInfo(deviceInfo());
        ByteBuf frame = frame(message(EapMessageType.DISCOVERY, body));
        InetSocketAddress to = new InetSocketAddress(controller, TransportConfig.EAP_DISCOVERY_PORT);
        discoveryChannel.writeAndFlush(new DatagramPacket(frame, to));
        log("sent DISCOVERY to " + to.getHostString() + ":" + to.getPort());
    }

    /**
     * Applies a SET_REQUEST's body to this AP: its configuration version is kept, and a controller
     * address in it (the discovery utility's "controller hostname/IP") becomes where discovery
     * goes once the AP is forgotten; a reboot (system action 0) and LED locating are logged.
     * Returns whether the request asks for a SET_RESPONSE: only a body with a sequence id names
     * a setting to acknowledge (the utility's empty initial setting has none).
     */
    boolean applySetting(EapConfigBody body) {
        if (body == null) {
            return false;
        }
        if (body.getConfigVersion() != null) {
            configVersion = body.getConfigVersion();
        }
        if (body.getSystem() != null && body.getSystem().getAction() == 0) {
            // system action 0 is a reboot; the stand-in only records it and stays connected
            log("reboot requested by setting " + body.getSequenceId());
        }
        if (body.getLed() != null && body.getLed().getLocate() != null) {
            // locating: the AP blinks its LED until it is told to stop
            log("LED " + (body.getLed().getLocate() ? "blinking (locate)" : "locate stopped") + " by setting "
                    + body.getSequenceId());
        }
        ControllerInfo info = body.getControllerInfo();
        if (info != null && info.getIp() != null) {
            try {
                controller = loopback(info.getIp());
                log("applied setting " + body.getSequenceId() + ": controller address " + info.getIp());
            } catch (UnknownHostException | IllegalArgumentException e) {
                log("controller address refused: " + e.getMessage());
            }
        }
        return body.getSequenceId() != null;
    }

    /**
     * The length-prefixed frame of a message, made by the project's EapMessageEncoder and a
     * LengthFieldPrepender (as the controller's PreAdoptEncoder frames its datagrams).
     */
    private static ByteBuf frame(EapMessage msg) {
        EmbeddedChannel encoder = new EmbeddedChannel(
                new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN), new EapMessageEncoder());
        encoder.writeOutbound(msg);
        CompositeByteBuf out = Unpooled.compositeBuffer();
        ByteBuf part;
        while ((part = encoder.readOutbound()) != null) {
            out.addComponent(true, part);
        }
        encoder.finishAndReleaseAll();
        return out;
    }

    /** Adoption ended (or failed): back to discovery. */
    void resetToDiscovery(String why) {
        log("back to discovery: " + why);
        busy = false;
    }

    /** Receives the controller's PRE_ADOPT_REQEUST and opens the adopt connection. */
    private final class PreAdoptHandler extends SimpleChannelInboundHandler<EapMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, EapMessage msg) {
            EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(msg.getHeader().getType());
            log("received " + type + " " + msg.getBody());
            if (type != EapMessageType.PRE_ADOPT_REQEUST || !(msg.getBody() instanceof PreAdoptRequestBody)) {
                return;
            }
            if (busy) {
                log("adoption already under way, pre-adopt request ignored");
                return;
            }
            try {
                InetAddress address = loopback(((PreAdoptRequestBody) msg.getBody()).getIp());
                busy = true;
                managedBy = address;
                new ApAdoptLink(ApStub.this).connect(address);
            } catch (UnknownHostException | IllegalArgumentException e) {
                log("pre-adopt request refused: " + e.getMessage());
            }
        }
    }
}
