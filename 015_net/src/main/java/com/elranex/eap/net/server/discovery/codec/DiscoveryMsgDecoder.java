/*
 * Decodes each discovery datagram into an EapMessage: a length int, then JSON text. It stores the
 * packet's sender address in DeviceCache under the header mac, which the pre-adopt client and
 * encoder later use as the destination. Short, oversized or unparsable packets are logged and
 * dropped, and nothing is passed on for them.
 */
package com.elranex.eap.net.server.discovery.codec;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.net.util.ParseUtil;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eap msg decoder to decode eap messages received by eap server
 *
 */
public class DiscoveryMsgDecoder extends MessageToMessageDecoder<DatagramPacket> {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out)
      throws Exception {
    ByteBuf buf = msg.content();

    // The packet needs at least the length field; an empty datagram stops here.
    if (buf.readableBytes() < TransportConfig.PACKET_LENGTH_FIELD_LEN) {
      logger.error("BUf readable bytes :" + buf.readableBytes());
      return;
    }
    int len = buf.readInt();
    // The declared length is only checked against the maximum here.
    if (len > TransportConfig.MAX_DISCOVERY_FRAME_LENGTH) {
      logger.error("Packet length: " + len);
      return;
    }

    String json = StringUtil.byteBufToString(buf);
    EapMessage eapMessage = ParseUtil.parseEapMessage(json);
    // A message without a header is dropped because the mac key below comes from the header.
    if (null == eapMessage || null == eapMessage.getHeader()) {
      logger.error("Eap message is null.");
      return;
    }

    // This records where the device was heard from, keyed by the header mac, so later pre-adopt
    // sends can reach it.
    DeviceCache
        .putRemoteAddress(eapMessage.getHeader().getMac(), msg.sender());
    logger.debug("Msg sender: " + msg.sender() + ", msg recipient: " + msg.recipient());
    out.add(eapMessage);
  }
}
