/*
 * Sends pre-adopt requests to devices over UDP from a channel bound to FrameConstants.PORT. The
 * constructor only configures a broadcast-capable datagram bootstrap. bind must run before
 * sendPreAdopt, since the channel field stays null until then, and shutdown stops the event loop
 * group. Each request is a JSON message whose header and body carry the device id as mac and whose
 * body carries the local ip. It is framed with a 4-byte length prefix and sent to the address
 * DeviceCache holds for that device id.
 */
package com.elranex.eap.net.netty.server.preadopt;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.core.constant.FrameConstants;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.NetUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sender for pre adopt message.
 */
public class PreAdoptSender {

    private final Bootstrap bootstrap;
    private final EventLoopGroup group;
    private Channel channel;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used both as the bind address and as the ip placed in every request body.
     */
    private String localIp;

    public PreAdoptSender(String localIp) {
        this.localIp = localIp;
        group = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(group)
            .channel(NioDatagramChannel.class)
            .option(ChannelOption.SO_REUSEADDR, true)
            .option(ChannelOption.SO_BROADCAST, true)
            .handler(new DatagramChannelInitializer());
    }

    public void bind() throws Exception {
        // When NetUtils.isEmpty reports no local ip, binds the wildcard address;
        // syncUninterruptibly blocks until the bind completes and rethrows a failure.
        channel = (NetUtils.isEmpty(localIp))
                ? bootstrap.bind(FrameConstants.PORT).syncUninterruptibly().channel()
                : bootstrap.bind(localIp, FrameConstants.PORT).syncUninterruptibly().channel();
    }

    /**
     * Send pre adopt message for given device.
     *
     * @param device device to send pre adopt
     */
    public void sendPreAdopt(AbstractDevice device) {
        EapMessage msg = buildMessage(device);
        logger.debug("Send pre adopt username: " + device.getUsername());
        String content = JsonUtils.toJson(msg);
        ByteBuf buffer = Unpooled.buffer();
        // The prefix is the string's char count written as a big-endian 4-byte int, followed by
        // the UTF-8 bytes of the JSON.
        buffer.writeInt(content.length());
        buffer.writeBytes(content.getBytes(CharsetUtil.UTF_8));
        InetSocketAddress remoteAddress = remoteAddress(device);
        channel.writeAndFlush(new DatagramPacket(buffer, remoteAddress));
        logger.debug("Send pre adopt message for mac :" + device.getDeviceId() + ", remote address: " + remoteAddress);
    }

    private InetSocketAddress remoteAddress(AbstractDevice device) {
        return DeviceCache.getRemoteAddress(device.getDeviceId());
    }

    private EapMessage buildMessage(AbstractDevice device) {
        EapMessage m = new EapMessage();
        EapHeader h = new EapHeader();
        PreAdoptRequestBody b = new PreAdoptRequestBody();
        h.setVersion(FrameConstants.VERSION);
        h.setType(EapMessageType.PRE_ADOPT_REQEUST.getIntValue());
        h.setMac(device.getDeviceId());
        b.setMac(device.getDeviceId());
        b.setIp(localIp);
        m.setHeader(h);
        m.setBody(b);
        return m;
    }


    /**
     * Gracefully stops the event loop group that serves the bound channel.
     */
    public void shutdown() {
        group.shutdownGracefully();
    }
}
