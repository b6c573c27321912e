/*
 * Turns an outgoing EapMessage into a ByteBuf of UTF-8 JSON after rewriting its MAC fields into
 * the forms the device side uses. The header MAC and the MACs inside config and authorization
 * bodies go through MacUtil. The converter differs by field: device form for most fields, rogue-AP
 * form for rogue AP settings, and standard form for client config entries. The rewrite changes the
 * message object itself, so the object holds converted MACs after it has been encoded.
 */
package com.elranex.eap.server.codec;

import com.elranex.eap.domain.eapsetting.ClientConfig;
import com.elranex.eap.domain.eapsetting.RogueApConfig;
import com.elranex.eap.domain.eapsetting.SchedulerAssocApRule;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.portal.AuthedUser;
import com.elranex.eap.util.MacUtil;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapMessageEncoder extends MessageToMessageEncoder<EapMessage> {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Requires a non-null header, because its type and MAC are read for the debug log before
     * anything else happens.
     */
    protected void encodeMessage(ChannelHandlerContext ctx, EapMessage msg, List<Object> out) throws Exception {
        // The type lookup is used only in the log line below.
        EapMessageType type = EapMessageType.getEapMessageTypeByIntValue(msg.getHeader().getType());
        String mac = msg.getHeader().getMac();
        log.debug("send {} message for mac {}", type, mac);

        // The buffer comes from the channel's allocator and is handed on through out to the next
        // outbound handler.
        final ByteBuf buffer = ctx.alloc().buffer();
        // Format MACs into the form the device expects.

        formatMacs(msg);
        // MACs must be converted before serialization, because toJson captures the field values as
        // they stand at that moment.
        buffer.writeBytes(JsonUtils.toJson(msg).getBytes(CharsetUtil.UTF_8));
        out.add(buffer);
    }

    /**
     * Format MAC addresses in the outgoing message into the form the device expects.
     */
    private void formatMacs(EapMessage message) {
        if (message.getHeader() != null) {
            message.getHeader().setMac(MacUtil.toDeviceMac(message.getHeader().getMac()));
        }
        if (message.getBody() == null) {
            return;
        }
        // Only config and authorization bodies have their inner MACs converted; any other body is
        // serialized as it is.
        if (message.getBody() instanceof EapConfigBody) {
            formatConfigMacs((EapConfigBody) message.getBody());
        } else if (message.getBody() instanceof AuthorizationBody) {
            formatAuthMacs((AuthorizationBody) message.getBody());
        }
    }

    private void formatConfigMacs(EapConfigBody body) {
        if (body.getSchedulerAssocAp() != null && body.getSchedulerAssocAp().getRule() != null) {
            for (SchedulerAssocApRule rule : body.getSchedulerAssocAp().getRule()) {
                rule.setMac(MacUtil.toDeviceMac(rule.getMac()));
            }
        }
        // Rogue AP entries use their own rogue-AP format rather than the device format.
        if (body.getRogueApSetting() != null) {
            for (RogueApConfig config : body.getRogueApSetting()) {
                config.setMac(MacUtil.toRogueApMac(config.getMac()));
            }
        }
        // Client config MACs are set to the standard form, not the device form.
        if (body.getClientConfig() != null) {
            for (ClientConfig config : body.getClientConfig()) {
                config.setClientMac(MacUtil.toStandardMac(config.getClientMac()));
            }
        }
    }

    /**
     * Authorized users' client MACs are converted to the device form, as long as the list is
     * present.
     */
    private void formatAuthMacs(AuthorizationBody body) {
        if (body.getAuthedUsers() != null) {
            for (AuthedUser user : body.getAuthedUsers()) {
                user.setClientMac(MacUtil.toDeviceMac(user.getClientMac()));
            }
        }
    }

    /**
     * Netty calls this for each outgoing EapMessage; the work is delegated to encodeMessage.
     */
    @Override
    protected void encode(ChannelHandlerContext ctx, EapMessage msg, List<Object> out) throws Exception {
        encodeMessage(ctx, msg, out);
    }
}
