/*
 * Turns each inbound datagram into an EapMessage. It drops packets shorter than
 * FrameConstants.MIN_LENGTH or whose 4-byte length prefix exceeds FrameConstants.MAX_LENGTH, then
 * decodes the rest of the content. It normalizes the header mac and records the packet's sender
 * address in DeviceCache under that mac before passing the message down the pipeline. Dropped or
 * undecodable packets produce no output, and as a MessageToMessageDecoder it releases the datagram
 * after decode returns.
 */
package com.elranex.eap.net.netty.server.receive;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.core.constant.FrameConstants;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.core.codec.EapMessageCodec;
import com.elranex.eap.util.common.NetUtils;
import com.elranex.eap.util.MacUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder for {@link DatagramPacket} message. It will convert the socket data
 * into {@link EapMessage} object.
 */
public class EapMessageDecoder extends MessageToMessageDecoder<DatagramPacket> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg,
            List<Object> out) throws Exception {
        ByteBuf buffer = msg.content();
        if (buffer.readableBytes() < FrameConstants.MIN_LENGTH) {
            logger.warn("Buf readable bytes is too little {}", buffer.readableBytes());
            return;
        }
        // readInt consumes the 4-byte prefix, so the content read below starts after it; the value
        // is only checked against the maximum.
        int length = buffer.readInt();
        if (length > FrameConstants.MAX_LENGTH) {
            logger.warn("The length of the package is {}, exceeds the maximum length {}",
                    length,
                    FrameConstants.MAX_LENGTH);
            return;
        }
        try {
            EapMessage eapMessage = EapMessageCodec.decode(NetUtils.readContent(buffer));
            if (null != eapMessage && null != eapMessage.getHeader()) {
                // Normalizing first makes the cache key use the normalized mac form.
                normalizeMac(eapMessage);
                DeviceCache.putRemoteAddress(eapMessage.getHeader().getMac(), msg.sender());
                logger.debug("Msg sender: {}, msg recipient: {}", msg.sender(), msg.recipient());
                out.add(eapMessage);
            } else {
                logger.error("Eap message is null.");
            }
        } catch (Exception ex) {
            // Decoding failures are logged and the packet is dropped instead of propagating to
            // exceptionCaught.
            logger.warn(ex.toString(), ex);
        }
    }

    /**
     * Normalize the mac address in eap message.
     *
     * @param msg eap message
     */
    private void normalizeMac(EapMessage msg) {
        if (msg.getHeader() != null) {
            msg.getHeader().setMac(MacUtils.normalize(msg.getHeader().getMac()));
        }
    }
}
