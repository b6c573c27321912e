package com.elranex.eap.net.netty.server.discovery;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.core.constant.FrameConstants;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.MacUtils;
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

/**
 * Encoder which adds the length header to the message. The length adding logic is
 * same as {@link io.netty.handler.codec.LengthFieldPrepender}. The result is wrapped
 * as {@link DatagramPacket} with the device address as recipient and the local ip
 * from the request body as sender.
 */
public class PreAdoptEncoder extends MessageToMessageEncoder<EapMessage> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final int lengthFieldLength;

    /**
     * Only 1, 2 or 4 bytes can carry the length. Any other size is refused here, so encode never
     * meets one.
     */
    public PreAdoptEncoder(int lengthFieldLength) {
        switch (lengthFieldLength) {
            case 1:
            case 2:
            case 4:
                break;
            default:
                throw new IllegalArgumentException(
                        "lengthFieldLength must be either 1, 2 or 4: "
                                + lengthFieldLength);
        }
        this.lengthFieldLength = lengthFieldLength;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, EapMessage msg, List<Object> out)
            throws Exception {
        // Read before normalizeMacs rewrites the header, so the recipient is looked up under the
        // mac as it arrived.
        final String mac = msg.getHeader().getMac();
        normalizeMacs(msg);
        final String body = JsonUtils.toJson(msg);
        // The buffer leaves inside the DatagramPacket added to out.
        ByteBuf headBuffer = ctx.alloc().buffer();
        // Counts UTF-8 bytes, not characters: "é" counts as 2.
        int length = body.getBytes(CharsetUtil.UTF_8).length;
        if (length < 0) {
            throw new IllegalArgumentException(
                    "frame length (" + length + ") is less than zero");
        }
        switch (lengthFieldLength) {
            case 1:
                // With a 1-byte field the body must be under 256 bytes. 255 is the largest length
                // that fits.
                if (length >= 256) {
                    throw new IllegalArgumentException(
                            "length does not fit into a byte: " + length);
                }
                headBuffer.writeByte((byte) length);
                break;
            case 2:
                // With 2 bytes the largest length is 65,535. writeShort stores it as FF FF, which
                // reads back unsigned as 65,535.
                if (length >= 65536) {
                    throw new IllegalArgumentException(
                            "length does not fit into a short integer: " + length);
                }
                headBuffer.writeShort((short) length);
                break;
            case 4:
                // Any int length fits in 4 bytes, so no range check is needed.
                headBuffer.writeInt(length);
                break;
            default:
                // Unreachable, because the constructor accepts only 1, 2 or 4.
                throw new Error("should not reach here");
        }
        // The frame is the length field followed by the JSON body, with nothing else.
        headBuffer.writeBytes(body.getBytes(CharsetUtil.UTF_8));
        // recipient is the address registered for the device's mac.
        final InetSocketAddress recipient = DeviceCache.getRemoteAddress(mac);
        // the sender address is the local ip carried in the request body.
        final String ip = ((PreAdoptRequestBody)(msg.getBody())).getIp();
        // Despite the names, remote is the packet's sender and recipient is the device, matching
        // DatagramPacket(content, recipient, sender). The cast expects a PreAdoptRequestBody; any
        // other body type throws ClassCastException.
        final InetSocketAddress remote = new InetSocketAddress(ip,
                FrameConstants.PORT);
        out.add(new DatagramPacket(headBuffer, recipient, remote));
    }

    /**
     * Normalize all the mac addresses in the eap message.
     *
     * @param msg eap message to normalize
     */
    private void normalizeMacs(EapMessage msg) {
        // Set header mac to correct format.
        if (msg.getHeader() != null) {
            msg.getHeader().setMac(MacUtils.toDeviceFormat(msg.getHeader().getMac()));
        }
        // Set body mac to correct format.
        if (msg.getBody() != null && msg.getBody() instanceof PreAdoptRequestBody) {
            // Only a PreAdoptRequestBody has a body mac to rewrite. Other bodies are left
            // unchanged.
            PreAdoptRequestBody b = (PreAdoptRequestBody) msg.getBody();
            b.setMac(MacUtils.toDeviceFormat(b.getMac()));
        }
    }
}
