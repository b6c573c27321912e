/*
 * Handles inbound decoded messages on one upgrade connection. channelActive keeps the channel's
 * context. Each read records the sender's MAC from the message header. A PRE_CONNECT_INFO message
 * registers this connection in UpgradeContextHolder under that MAC so other code can reach the
 * device later. Messages of any other type, or without a header, go on to the next handler. On an
 * exception, an upgrade-reply event is published for the last MAC seen, if any, and the channel is
 * closed.
 */
package com.elranex.eap.net.upgrade.handler;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.upgrade.context.UpgradeContextHolder;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>业务入口,及监听数据接收</b></p>
 */
public class EapUpgradeServerHandler extends ChannelInboundHandlerAdapter {

    /**
     * Set in channelActive and used later by handleMessage, so each channel needs its own handler
     * instance.
     */
    private ChannelHandlerContext ctx;
    /**
     * Stays null until a message with a header arrives. exceptionCaught relies on this to decide
     * whether to publish an event.
     */
    private String deviceMac = null;
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        this.ctx = ctx;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {

        logger.debug("Upgrade channel read.");
        EapMessage eapMsg = (EapMessage) msg;
        boolean handled = handleMessage(eapMsg);
        if (!handled) {
            logger.warn("Unknown message type.");
            // Passes the message to later handlers unchanged.
            ctx.fireChannelRead(msg);
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {

        logger.warn("Exception: " + cause.getMessage());
        if (deviceMac != null) {
            // The event carries only the MAC. Both payload arguments are null.
            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, null, null, deviceMac);
        }
        ctx.close();

    }

    private boolean handleMessage(EapMessage eapMsg) {

        boolean handled = false;
        EapHeader header = eapMsg.getHeader();
        logger.debug(JsonUtils.toJson(eapMsg));
        if (null == header) {
            return handled;
        }
        int type = header.getType();
        String mac = header.getMac();
        // Set for every message that has a header, whatever its type.
        deviceMac = mac;
        if (type == EapMessageType.PRE_CONNECT_INFO.getIntValue()) {
            // Stores the context saved in channelActive, not the one passed to channelRead.
            UpgradeContextHolder.saveContext(mac, ctx);
            handled = true;
        }
        return handled;
    }

}
