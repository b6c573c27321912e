/*
 * Turns each received UDP packet into an EapMessage. It checks that the packet holds at least the
 * length field, reads a 4-byte length, rejects a length above the configured maximum, and then
 * parses the remaining bytes as JSON. On success the header MAC is normalized and the packet's
 * sender is stored in DeviceCache under that MAC, where PreAdoptSender later looks up its
 * destination. Packets that are too short, too long, unparsable or missing a header are logged and
 * dropped, so nothing reaches the next handler for them.
 */
package com.elranex.eap.net.netty.server.codec;

import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.messaging.MessageParser;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.MacUtil;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapMessageDecoder extends MessageToMessageDecoder<DatagramPacket> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected void decodePacket(ChannelHandlerContext ctx, DatagramPacket packet, List<Object> out)
                throws Exception {
        ByteBuf buf = packet.content();
        // A packet shorter than the length field cannot hold the length prefix, so it is dropped
        // with a warning before any read.
        if (buf.readableBytes() < NettyConfig.packetLengthFieldLength){
            logger.warn("Buf readable bytes is too little {}", buf.readableBytes());
            return;
        }

        //读取消息内容长度
        int len = buf.readInt();
        // Only an over-long length is rejected here; len is not passed on to the string conversion
        // below.
        if(len > NettyConfig.maxDiscoveryFrameLength) {
            logger.warn("The length of the package is {}, exceeds the maximum length {}", len, NettyConfig.maxDiscoveryFrameLength);
        } else {
            try {
                String jsonPack =  StringUtil.byteBufToString(buf);
                EapMessage eapMsg = MessageParser.parseMessage(jsonPack);
                if(null != eapMsg && null != eapMsg.getHeader()) {
                    // Normalizing before caching means the DeviceCache key and the header
                    // forwarded to the next handler use the same normalized MAC.
                    normalizeMac(eapMsg);
                    DeviceCache.putRemoteAddress(eapMsg.getHeader().getMac(), packet.sender());
                    logger.debug("Msg sender: {}, msg recipient: {}", packet.sender(), packet.recipient());
                    out.add(eapMsg);
                }
                else{
                	logger.error("Eap message is null.");
                }
            } catch (Exception e) {
                logger.warn(e.toString(), e);
            }
        }

    }
    
    private void normalizeMac(EapMessage eapMsg) {
        // Repeats the caller's null check, so the helper also holds up when called on its own.
        if(eapMsg.getHeader() != null) {
            eapMsg.getHeader().setMac(MacUtil.normalize(eapMsg.getHeader().getMac()));
        }
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> list) throws Exception {
        decodePacket(ctx, msg, list);
    }
}
