/*
 * The last inbound handler of each EAP connection. It takes decoded EapMessage objects, remembers
 * the sender's MAC and, for pre-connect info, records the channel in ChannelRegistry under that
 * MAC. Idle timeouts are turned into exceptions so that a single path, exceptionCaught, fires an
 * upgrade-reply event and closes the channel.
 */
package com.elranex.eap.server.handler;

import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.server.cache.ChannelRegistry;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.util.common.JsonUtils;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapServerHandler extends ChannelInboundHandlerAdapter {

    private ChannelHandlerContext channelContext;

    private String mac = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Saved here because handleMessage has no context parameter and registers this one.
        this.channelContext = ctx;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        logger.debug("Triggered userEventTriggered evt is {}.", evt);
        super.userEventTriggered(ctx, evt);
        if (evt instanceof IdleStateEvent) {
            logger.debug("Read or write time out.");
            // The event is passed on first. Netty then hands the exception thrown here to
            // exceptionCaught, which closes the connection.
            throw new IOException("Read or write time out");
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        logger.debug("Upgrade channel read.");
        // Messages not handled here are passed on to any later handler.
        if (!handleMessage((EapMessage) msg)) {
            logger.warn("Unknown message type.");
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.warn("Exception: " + cause.getMessage());
        // Only a channel that has sent at least one message with a header has a MAC to report.
        if (mac != null) {
            EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, null, null, mac);
        }
        ctx.close();
    }

    private boolean handleMessage(EapMessage message) {
        EapHeader header = message.getHeader();
        logger.debug(JsonUtils.toJson(message));
        if (header == null) {
            return false;
        }
        int type = header.getType();
        String mac = header.getMac();
        // This is set before the type check, so any message with a header, not only pre-connect
        // info, makes this MAC the one reported on errors.
        this.mac = mac;
        if (type == EapMessageType.PRE_CONNECT_INFO.getIntValue()) {
            ChannelRegistry.register(mac, channelContext);
            return true;
        }
        return false;
    }
}
