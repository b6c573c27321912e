/*
 * Turns an outgoing EapMessage with a pre-adopt request body into a datagram. The frame is a
 * big-endian length prefix of 1, 2 or 4 bytes, then the UTF-8 JSON text. The recipient is the
 * DeviceCache address for the header mac. The sender is the body's ip on the discovery port. Any
 * other body type fails the cast with a ClassCastException.
 */
package com.elranex.eap.net.server.discovery.handler;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreAdoptEncoder extends MessageToMessageEncoder<EapMessage> {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private final int lengthFieldLength;

  public PreAdoptEncoder(int lengthFieldLength) {
    // The width is checked once here, so encode only ever sees 1, 2 or 4.
    if (lengthFieldLength != 1 && lengthFieldLength != 2 && lengthFieldLength != 4) {
      throw new IllegalArgumentException(
          "lengthFieldLength must be either 1, 2 or 4: " + lengthFieldLength);
    }
    this.lengthFieldLength = lengthFieldLength;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, EapMessage msg,
      List<Object> out) throws Exception {

    String mac = msg.getHeader().getMac();
    String json = JsonUtils.toJson(msg);
    ByteBuf buf = ctx.alloc().buffer();
    // The length counts UTF-8 bytes, not characters; "é" counts as 2.
    int length = json.getBytes(CharsetUtil.UTF_8).length;
    // A byte array length cannot be negative, so this check never fires.
    if (length < 0) {
      throw new IllegalArgumentException(
          "frame length (" + length + ") is less than zero");
    }
    switch (lengthFieldLength) {
      case 1:
        // A one-byte field holds at most 255; a 300-byte payload throws here.
        if (length >= 256) {
          throw new IllegalArgumentException(
              "length does not fit into a byte: " + length);
        }
        buf.writeByte((byte) length);
        break;
      case 2:
        if (length >= 65536) {
          throw new IllegalArgumentException(
              "length does not fit into a short integer: " + length);
        }
        // The cast keeps the low 16 bits, so 40000 is written as the bytes 0x9C40 and reads back
        // as 40000 when taken unsigned.
        buf.writeShort((short) length);
        break;
      case 4:
        buf.writeInt(length);
        break;
      default:
        // This is unreachable because the constructor rejects other widths.
        throw new Error("should not reach here");
    }
    buf.writeBytes(json.getBytes(CharsetUtil.UTF_8));
    // The device must already be in DeviceCache, or the packet has no recipient.
    InetSocketAddress address = DeviceCache.getRemoteAddress(mac);
    PreAdoptRequestBody body = (PreAdoptRequestBody) msg.getBody();
    String ip = body.getIp();
    // InetSocketAddress throws IllegalArgumentException when the ip is null.
    InetSocketAddress sender = new InetSocketAddress(ip, TransportConfig.EAP_DISCOVERY_PORT);
    DatagramPacket datagramPacket = new DatagramPacket(buf, address, sender);
    out.add(datagramPacket);
  }

}
