/*
 * Sends pre-adopt requests to devices over UDP from a Netty datagram channel bound to the
 * discovery port. The constructor only prepares the bootstrap. The channel field is set only in
 * run(), so run() must complete before sendPreAdoptMsg is called. stop() shuts down the event loop
 * group. Each send builds a request carrying the device id and this client's local ip, serializes
 * it to JSON behind an int length prefix, and sends it to the address that DeviceCache holds for
 * that device id.
 */
package com.elranex.eap.net.server.discovery.client;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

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

public class EapPreAdoptClient {

  private final EventLoopGroup group;

  private final Bootstrap bootstrap;

  private String localIp;

  private Channel ch;

  private Logger logger = LoggerFactory.getLogger(getClass());

  public EapPreAdoptClient(String localIp) {
    this.localIp = localIp;
    group = new NioEventLoopGroup();
    bootstrap = new Bootstrap();
    // SO_BROADCAST allows sends to broadcast addresses, and SO_REUSEADDR lets this socket bind the
    // discovery port alongside another socket. The initializer adds no handlers, so written
    // packets go straight to the socket.
    bootstrap.group(group).channel(NioDatagramChannel.class)
        .option(ChannelOption.SO_REUSEADDR, true).option(ChannelOption.SO_BROADCAST, true)
        .handler(new EapPreAdoptClientInitializer());
  }

  /**
   * Blocks until the bind finishes; syncUninterruptibly rethrows a bind failure, for example when
   * the port cannot be taken, and ch then stays unset.
   */
  public void run() throws Exception {
    // Bind to the discovery port, on the local ip if one is given
    ch = StringUtil.isNull(localIp)
        ? bootstrap.bind(TransportConfig.EAP_DISCOVERY_PORT).syncUninterruptibly().channel()
        : bootstrap.bind(localIp, TransportConfig.EAP_DISCOVERY_PORT).syncUninterruptibly().channel();
  }

  public void sendPreAdoptMsg(AbstractDevice device) {
    // Send pre adopt msg to remote targets
    EapMessage eapMessage = initEapPreAdoptRequestMsg(device);
    logger.debug("Send pre adopt username: " + device.getUsername());
    String preAdoptRequest = JsonUtils.toJson(eapMessage);
    ByteBuf buf = Unpooled.buffer();
    // The prefix is the Java string length, written as a four-byte big-endian int ahead of the
    // UTF-8 bytes.
    buf.writeInt(preAdoptRequest.length());
    buf.writeBytes(preAdoptRequest.getBytes(CharsetUtil.UTF_8));
    // The address comes from DeviceCache, which DiscoveryMsgDecoder fills from the sender of a
    // received discovery packet, so the device must have been heard from first.
    InetSocketAddress address = getRemoteAddress(device);
    ch.writeAndFlush(new DatagramPacket(buf, address));
    logger.debug(
        "Send pre adopt message for mac :" + device.getDeviceId() + ", remote address: " + address);
  }

  private InetSocketAddress getRemoteAddress(AbstractDevice device) {
    String mac = device.getDeviceId();
    return DeviceCache.getRemoteAddress(mac);
  }

  /**
   * Construct pre adopt request msg to send to ap.
   *
   * @param device AbstractDevice
   * @return EapMessage
   */
  private EapMessage initEapPreAdoptRequestMsg(AbstractDevice device) {
    EapMessage msg = new EapMessage();
    EapHeader header = new EapHeader();
    PreAdoptRequestBody body = new PreAdoptRequestBody();
    header.setVersion(TransportConfig.EAP_PROTO_VERSION);
    header.setType(EapMessageType.PRE_ADOPT_REQEUST.getIntValue());
    header.setMac(device.getDeviceId());
    body.setMac(device.getDeviceId());
    // localIp may be null when run() bound to all interfaces; the body then carries no ip.
    body.setIp(localIp);
    msg.setHeader(header);
    msg.setBody(body);
    return msg;
  }

  /**
   * Shutting down the group also closes the channel registered on it.
   */
  public void stop() {
    group.shutdownGracefully();
  }
}
