/*
 * Last inbound handler of a management connection, run on EapServer.businessExecutor. For each
 * message with a header it records the device MAC, ties it to this channel in SessionRegistry and
 * refreshes its ConnectionRegistry entry. It then dispatches on the header type: inform, setting
 * and upgrade replies and portal queries become net events, while forget responses forget the
 * device. Messages it does not handle are passed down the pipeline.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.server.cache.ChannelRegistry;
import com.elranex.eap.net.session.ConnectionRegistry;
import com.elranex.eap.net.session.SessionRegistry;
import com.elranex.eap.adopt.UpgradeManager;
import com.elranex.eap.util.device.ForgetUtil;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ManageServerHandler.class);

    /**
     * Last MAC seen on this connection, used only in log lines. It stays null until a message with
     * a header arrives.
     */
    private String mac;

    private ChannelHandlerContext context;

    @Override
    public void channelActive(final ChannelHandlerContext ctx) {
        logger.debug("Manage server handler ctx: " + ctx);
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
        EapMessage message = (EapMessage) msg;
        // Stored before dispatch because dispatchMessage reads this field when registering the
        // outbound channel.
        context = ctx;
        if (!dispatchMessage(message)) {
            logger.warn("Unknown message type for mac: " + mac);
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // I/O and decoding failures are not logged. No cause closes the channel or is passed on
        // from here.
        if (!(cause instanceof IOException) && !(cause instanceof DecoderException)) {
            logger.warn("Manage channel exception for mac: " + mac, cause);
        }
    }

    private boolean dispatchMessage(EapMessage message) {
        EapHeader header = message.getHeader();
        if (header == null) {
            return false;
        }

        logger.trace("MESSAGE: {}", header.toString());

        String mac = header.getMac();
        this.mac = mac;
        // Runs for every message with a header, before the type is checked, so even unhandled
        // types register the channel and refresh the connection.
        SessionRegistry.updateOutChannel(mac, context);
        ConnectionRegistry.refreshManageConnection(mac);

        int intValue = header.getType();
        if (intValue == EapMessageType.INFORM_REQUEST.getIntValue()) {
            logger.debug("We got a inform request for mac: " + mac);
            ConnectionRegistry.refreshManageConnection(mac);
            EventNotifier.fireNetEvent(EventType.EVENT_INFO, EapMessage.class, message, mac);
            return true;
        } else if (intValue == EapMessageType.SET_RESPONSE.getIntValue()) {
            logger.debug("We got a setting response for mac: " + mac);
            if (message.getBody() instanceof EapConfigRespBody) {
                EapConfigRespBody confRespBody = (EapConfigRespBody) message.getBody();
                // Only errcode 0 refreshes the connection a second time. The setting event below
                // fires whatever the code is.
                if (confRespBody.getErrcode().intValue() == 0) {
                    ConnectionRegistry.refreshManageConnection(mac);
                }
            }
            EventNotifier.fireNetEvent(EventType.EVENT_SETTING_REPLY, EapMessage.class, message, mac);
            return true;
        } else if (intValue == EapMessageType.UPGRADE_RESPONSE.getIntValue()) {
            logger.debug("We got a upgrade response for mac: " + mac + ", msg: " + message);
            if (message.getBody() instanceof EapUpgradeRespBody) {
                EapUpgradeRespBody upgradeRespBody = (EapUpgradeRespBody) message.getBody();
                // Example: 50002 unregisters only this MAC's upgrade channel. Any other non-zero
                // code clears every registered channel and stops the UpgradeManager, and 0 leaves
                // upgrade state alone. The event fires in all three cases.
                if (upgradeRespBody.getErrcode().intValue() == 50002) { // file is same version
                    logger.debug("file is same version, destroy upgrade context for mac: " + mac);
                    ChannelRegistry.unregister(mac);
                } else if (upgradeRespBody.getErrcode().intValue() != 0) { // bad upgrade file
                    logger.debug("bad upgrade file, destroy all upgrade context for mac: " + mac);
                    ChannelRegistry.clear();
                    UpgradeManager.getInstance().stop();
                }
            }
            EventNotifier.fireNetEvent(EventType.EVENT_UPGRADE_REPLY, EapMessage.class, message, mac);
            return true;
        } else if (intValue == EapMessageType.EVENT_PORTAL_QUERY.getIntValue()) {
            logger.debug("We got a portal query for mac:" + mac + ",msg: " + message);
            // A portal query whose body is not a PortalQueryBody falls through to return false and
            // is forwarded unhandled.
            if (message.getBody() instanceof PortalQueryBody) {
                EventNotifier.fireNetEvent(EventType.EVENT_PORTAL_QUERY, EapMessage.class, message, mac);
                return true;
            }
        } else if (intValue == EapMessageType.FORGET_RESPONSE.getIntValue()) {
            logger.debug("We got a forget response for mac:" + mac + ",msg: " + message);
            // No event is fired for a forget response. ForgetUtil is called directly with 0 as its
            // first argument.
            ForgetUtil.forgetDevice(0, mac);
            return true;
        }
        return false;
    }
}
