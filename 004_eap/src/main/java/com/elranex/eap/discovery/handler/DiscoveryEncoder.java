/*
 * Turns an outgoing EapMessage into one UDP datagram. encodeFrame rewrites the MAC fields in
 * place, serializes the message to JSON, and writes a 1, 2 or 4 byte length prefix followed by the
 * UTF-8 JSON. It addresses the packet with the address DeviceCache holds for the header MAC, and
 * it requires the body to be a PreAdoptRequestBody.
 */
package com.elranex.eap.discovery.handler;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.MacUtil;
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

public class DiscoveryEncoder extends MessageToMessageEncoder<EapMessage> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Width in bytes of the length prefix. The constructor accepts only 1, 2 or 4, so the default
     * branch of the switch in encodeFrame cannot be reached.
     */
    private final int lengthFieldLength;

    public DiscoveryEncoder(int lengthFieldLength) {
        if (lengthFieldLength != 1 && lengthFieldLength != 2 && lengthFieldLength != 4) {
            throw new IllegalArgumentException("lengthFieldLength must be either 1, 2 or 4: " + lengthFieldLength);
        }
        this.lengthFieldLength = lengthFieldLength;
    }

    protected void encodeFrame(final ChannelHandlerContext context, final EapMessage message,
            final List<Object> paramList) throws Exception {
        // Read before normalizeMacs rewrites the header, so the DeviceCache lookup below uses the
        // MAC exactly as it arrived in the message.
        final String mac = message.getHeader().getMac();

        // The setters change the message object passed in, not a copy, so its MACs stay normalized
        // after encoding.
        normalizeMacs(message);

        String jsonStr = JsonUtils.toJson(message);

        ByteBuf buffer = context.alloc().buffer();
        // This counts UTF-8 bytes, so the prefix matches the payload written below.
        final int value = jsonStr.getBytes(CharsetUtil.UTF_8).length;

        final int h = value;

        if (h < 0) {
            throw new IllegalArgumentException("frame length (" + h + ") is less than zero");
        }
        // Example: with a 2-byte field and 300 bytes of JSON the prefix is 0x01 0x2C, written
        // big-endian. A 1-byte field rejects the same payload because 300 is not below 256.
        switch (this.lengthFieldLength) {
            case 1:
                if (h >= 256) {
                    throw new IllegalArgumentException("length does not fit into a byte: " + h);
                }
                buffer.writeByte((byte) h);
                break;
            case 2:
                if (h >= 65536) {
                    throw new IllegalArgumentException("length does not fit into a short integer: " + h);
                }
                buffer.writeShort((short) h);
                break;
            case 4:
                buffer.writeInt(h);
                break;
            default:
                throw new Error("should not reach here");
        }

        buffer.writeBytes(jsonStr.getBytes(CharsetUtil.UTF_8));

        // Although named channelMac, this is the device's address cached from its discovery
        // datagram, where the datagram is sent (the recipient slot of DatagramPacket).
        InetSocketAddress channelMac = DeviceCache.getRemoteAddress(mac);

        // The cast has no type check, so a body of any other type throws ClassCastException here.
        // The body's IP with the configured discovery port fills the sender slot of the packet.
        String aDevIp = ((PreAdoptRequestBody) message.getBody()).getIp();
        InetSocketAddress aInetSocket = new InetSocketAddress(aDevIp, NettyConfig.discoveryPort);

        paramList.add(new DatagramPacket(buffer, channelMac, aInetSocket));
    }

    /**
     * Normalizes the header MAC, and the body MAC only for PreAdoptRequestBody bodies. A null
     * header is skipped, and other body types are left unchanged.
     */
    private void normalizeMacs(final EapMessage message) {
        if (message.getHeader() != null) {
            message.getHeader().setMac(MacUtil.normalize(message.getHeader().getMac()));
        }

        if ((message.getBody() != null) && (message.getBody() instanceof PreAdoptRequestBody)) {
            PreAdoptRequestBody body = (PreAdoptRequestBody) message.getBody();
            body.setMac(MacUtil.normalize(body.getMac()));
        }
    }

    @Override
    protected void encode(final ChannelHandlerContext ctx,
                          final EapMessage msg,
                          final List<Object> out) throws Exception {
        encodeFrame(ctx, msg, out);
    }
}
