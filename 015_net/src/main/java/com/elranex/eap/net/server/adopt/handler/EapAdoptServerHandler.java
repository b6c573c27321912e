package com.elranex.eap.net.server.adopt.handler;

import com.elranex.eap.core.crypto.CryptoUtil;
import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.device.DeviceContext;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.AdoptRequestBody;
import com.elranex.eap.domain.message.body.AdoptRespBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.messaging.MessageFactory;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApConnectionHolder;
import com.elranex.eap.net.context.ApContext;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.context.ApContextUtil;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.util.ChannelUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles an AP's adopt connection. The AP opens it after a pre-adopt request and names itself
 * with PRE_CONNECT_INFO; the controller answers with the adopt request, and the AP's adopt
 * response is published as adopt success or fail.
 * <p>
 * The symmetric key of the AP's later manage connection is the first symmetrical.key.len bytes of
 * the adopt request's hash, which both sides can compute from the credentials.
 */
public class EapAdoptServerHandler extends ChannelInboundHandlerAdapter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The MAC of the latest message on this channel, used only to name the device in exception
     * logs.
     */
    private String deviceId;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        EapMessage eapMsg = (EapMessage) msg;
        EapHeader header = eapMsg.getHeader();
        // A message without a header is passed on to the next handler unhandled.
        if (header == null) {
            ctx.fireChannelRead(msg);
            return;
        }
        String mac = header.getMac();
        // Set before the type check, so exception logs name the device even after an unknown
        // message type.
        deviceId = mac;
        int type = header.getType();
        if (type == EapMessageType.PRE_CONNECT_INFO.getIntValue()) {
            handlePreConnect(ctx, mac);
        } else if (type == EapMessageType.ADOPT_RESPONSE.getIntValue()) {
            handleAdoptResponse(mac, eapMsg);
        } else {
            logger.warn("Unknown adopt message type " + type + " for mac: " + mac);
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // IO and decoder errors close the channel without a log entry; other errors are logged
        // with a stack trace. The channel is closed in every case.
        if (!(cause instanceof IOException) && !(cause instanceof DecoderException)) {
            logger.warn("Adopt channel exception for mac: " + deviceId, cause);
        }
        ctx.close();
    }

    /**
     * Only an AP whose adoption was started (it has an adopt connection entry) is served; any
     * other connection is closed.
     */
    private void handlePreConnect(ChannelHandlerContext ctx, String mac) {
        AbstractDevice device = DeviceContext.getDevice(mac);
        // Both the device and an adopt connection entry are required.
        if (device == null || !ApConnectionHolder.getAdoptConnectionMap().containsKey(mac)) {
            logger.debug("No adoption in progress for mac: " + mac + ", close adopt channel.");
            ctx.close();
            return;
        }
        EapMessage request = MessageFactory.buildAdoptRequest(device);
        String hash = ((AdoptRequestBody) request.getBody()).getHash();

        ApContext context = new ApContext();
        context.setIp(ChannelUtil.getIpByContext(ctx));
        // The decoded hash is cut to SYMMETRICAL_KEY_LEN bytes to form the key.
        context.setKey(Arrays.copyOf(CryptoUtil.decode(hash), TransportConfig.SYMMETRICAL_KEY_LEN));
        // The context is saved before the request is written, so it already exists when the AP's
        // response arrives and isInit is checked.
        ApContextHolder.saveContext(mac, context);
        // A device without L3 support reconnects to the manage server from the same address and
        // port, where L3DecisionHandler finds its key; an L3 device names itself there instead.
        ApContextHolder.updateApAdoptContext(mac, ctx, !device.isL3Supported());
        ApContextHolder.savePreAdoptStatus(mac, true);
        // Refreshes the adopt connection entry of this AP.
        ApConnectionHolder.updateAdoptConnection(mac);

        logger.debug("Send adopt request for mac: " + mac);
        // The request goes out only after all state for this AP is stored.
        ctx.writeAndFlush(request);
    }

    /**
     * A response without error and with an adopt response body is a success; anything else is a
     * fail and drops the adopting AP's connection data.
     */
    private void handleAdoptResponse(String mac, EapMessage eapMsg) {
        // A response without a context is ignored; the channel stays open.
        if (!ApContextHolder.isInit(mac)) {
            logger.warn("Adopt response without adopt context for mac: " + mac);
            return;
        }
        if (eapMsg.getHeader().getError() == 0 && eapMsg.getBody() instanceof AdoptRespBody) {
            // A success refreshes the adopt connection entry before the event is published.
            ApConnectionHolder.updateAdoptConnection(mac);
            logger.debug("Adopt success for mac: " + mac);
            NetEventUtil.publish(EventType.EVENT_ADOPT_SUCCESS, EapMessage.class, eapMsg, mac);
        } else {
            logger.debug("Adopt fail for mac: " + mac + ", error: " + eapMsg.getHeader().getError());
            // On fail the connection data and pre-adopt status are cleared before the fail event
            // is published.
            ApContextUtil.destroyAdoptingAp(mac);
            ApContextHolder.resetPreAdoptStatus(mac);
            NetEventUtil.publish(EventType.EVENT_ADOPT_FAIL, EapMessage.class, eapMsg, mac);
        }
    }
}
