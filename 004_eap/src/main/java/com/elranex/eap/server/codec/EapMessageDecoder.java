/*
 * Turns one inbound ByteBuf into an EapMessage by reading all its readable bytes as UTF-8 text and
 * passing that text to MessageParser. After parsing, MacUtil rewrites the MAC fields in the
 * header, and in inform or portal-query bodies, into the standard form. This means later handlers
 * see a single MAC format. A buffer shorter than NettyConfig.packetLengthFieldLength, a null parse
 * result, or any exception while reading, parsing or normalizing each produce no output.
 * Exceptions are logged rather than propagated along the pipeline.
 */
package com.elranex.eap.server.codec;

import com.elranex.eap.domain.eapstats.RogueApStats;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.domain.portal.QueryInfo;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.messaging.MessageParser;
import com.elranex.eap.util.MacUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a {@link ByteBuf} holding UTF-8 text into an EapMessage.
 */
public class EapMessageDecoder extends MessageToMessageDecoder<ByteBuf> {
    private static final Logger log = LoggerFactory.getLogger(EapMessageDecoder.class);

    /**
     * Treats the whole buffer as exactly one message, with no framing of its own, so each buffer
     * must already hold one complete message.
     */
    protected void decodeBuffer(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        final int packetLength = in.readableBytes();
        // A buffer that is too short is only logged; nothing is added to out, so no message is
        // produced for it.
        if (packetLength < NettyConfig.packetLengthFieldLength) {
            log.warn("Msg readable bytes is too little {}", packetLength);
            return;
        }

        try {
            byte[] data = new byte[packetLength];
            in.readBytes(data);
            // Naming the charset as a string can throw a checked UnsupportedEncodingException; the
            // catch below absorbs that case like any other failure.
            final String msg = new String(data, "UTF-8");
            EapMessage message = MessageParser.parseMessage(msg);
            // A null result from the parser is skipped silently, without even a log line.
            if (message != null) {
                // Normalization changes the parsed objects in place before they are passed
                // downstream.
                normalizeMacs(message);
                out.add(message);
            }
        } catch (Exception e) {
            // A failure drops only this message; the exception is logged, and the channel keeps
            // decoding later buffers.
            log.warn(e.toString(), e);
        }
    }

    /**
     * Normalize the MAC addresses in the decoded message.
     */
    private void normalizeMacs(EapMessage message) {
        // The header is optional, and a null header is left untouched.
        if (message.getHeader() != null) {
            message.getHeader().setMac(MacUtil.toStandardMac(message.getHeader().getMac()));
        }
        if (message.getBody() == null) {
            return;
        }
        // Only these two body types have MACs normalized; any other body type passes through
        // unchanged.
        if (message.getBody() instanceof EapInformBody) {
            normalizeInformMacs((EapInformBody) message.getBody());
        } else if (message.getBody() instanceof PortalQueryBody) {
            normalizePortalQueryMacs((PortalQueryBody) message.getBody());
        }
    }

    /**
     * Each list is checked for null separately, so a body that carries only some lists still has
     * those lists normalized; rogue and trusted APs share the RogueApStats type.
     */
    private void normalizeInformMacs(EapInformBody body) {
        if (body.getAuthedUsers() != null) {
            for (AuthedUser user : body.getAuthedUsers()) {
                user.setClientMac(MacUtil.toStandardMac(user.getClientMac()));
            }
        }
        if (body.getRogueApList() != null) {
            for (RogueApStats ap : body.getRogueApList()) {
                ap.setMac(MacUtil.toStandardMac(ap.getMac()));
            }
        }
        if (body.getTrustApList() != null) {
            for (RogueApStats ap : body.getTrustApList()) {
                ap.setMac(MacUtil.toStandardMac(ap.getMac()));
            }
        }
    }

    /**
     * Each QueryInfo client MAC is converted to the standard form, as long as the list is present.
     */
    private void normalizePortalQueryMacs(PortalQueryBody body) {
        if (body.getQueryInfos() != null) {
            for (QueryInfo info : body.getQueryInfos()) {
                info.setClientMac(MacUtil.toStandardMac(info.getClientMac()));
            }
        }
    }

    /**
     * Netty calls this for each inbound buffer; the work is delegated to decodeBuffer.
     */
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        decodeBuffer(ctx, in, out);
    }
}
