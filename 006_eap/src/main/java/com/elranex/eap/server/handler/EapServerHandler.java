/*
 * Handles decoded EapMessage objects for one device connection, behind the codec handlers that
 * ProtocolDetectHandler or UnificationHandler install. channelRead passes each message to
 * dispatchMessage. That method binds the channel to a MAC, registers the session, refreshes device
 * tracking and publishes the message as an event chosen by its header type. Handled messages are
 * released here; rejected ones are forwarded down the pipeline. Upgrade responses carrying an
 * error code also clear upgrade contexts.
 */
package com.elranex.eap.server.handler;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.core.device.DeviceTracker;
import com.elranex.eap.core.device.SessionRegistry;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.core.firmware.UpgradeManager;
import com.elranex.eap.core.upgrade.context.UpgradeContextManager;
import com.elranex.eap.omadac.OmadacStatus;
import com.elranex.eap.util.forget.ForgetHelper;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EapServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(EapServerHandler.class);

    /**
     * MAC this channel is bound to, set by the constructor or taken from the first message header;
     * after that, messages carrying a different MAC are rejected.
     */
    private String mac;
    /**
     * Refreshed on every read so dispatchMessage can register the session against the current
     * context.
     */
    private ChannelHandlerContext ctx;

    public EapServerHandler() {
    }

    public EapServerHandler(String mac) {
        this.mac = mac;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        log.debug("Manage server handler ctx {}", ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        EapMessage eapMsg = (EapMessage) msg;
        this.ctx = ctx;
        boolean handled = false;
        // If dispatchMessage throws, handled stays false, so the finally block still forwards the
        // message before the exception propagates.
        try {
            handled = dispatchMessage(eapMsg);
        } finally {
            // Only handled messages are released here; a forwarded message is left for whatever
            // comes later in the pipeline to release.
            if (handled) {
                ReferenceCountUtil.release(msg);
            } else {
                log.warn("Unknown message type for mac: " + mac);
                ctx.fireChannelRead(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // IO and decoder errors are dropped silently; no branch closes the channel or passes the
        // exception on.
        if (cause instanceof IOException) {
            // connection errors are not logged
        } else if (cause instanceof DecoderException) {
            // decode errors are not logged
        } else {
            log.warn("Manage channel exception for mac: " + mac, cause);
        }
    }

    private boolean dispatchMessage(EapMessage eapMsg) {
        EapHeader header = eapMsg.getHeader();
        if (header == null) {
            return false;
        }

        log.trace("MESSAGE: {}", header);

        String headerMac = header.getMac();
        // The check ignores case, so MACs that differ only in letter case match; once a MAC is
        // bound, a header with a null MAC is rejected.
        if (mac == null) {
            mac = headerMac;
        } else if (headerMac == null || !mac.equalsIgnoreCase(headerMac)) {
            log.warn("Message mac {} does not match channel mac {}", headerMac, mac);
            return false;
        }
        // Runs for every message that passes the MAC check, even types that end up unhandled, so
        // any such message keeps the session and tracking fresh.
        SessionRegistry.register(mac, ctx);
        DeviceTracker.refresh(mac);

        int type = header.getType();

        if (type == EapMessageType.INFORM_REQUEST.getIntValue()) {
            log.debug("We got a inform request for mac {}", mac);
            DeviceTracker.refresh(mac);

            NetEventUtil.publish(EventType.EVENT_INFO, EapMessage.class, eapMsg, mac);
            return true;

        } else if (type == EapMessageType.SET_RESPONSE.getIntValue()) {
            log.debug("We got a setting response for mac {}", mac);

            // Tracking is refreshed a second time only for a config response with error code 0;
            // every setting response is still published.
            if (eapMsg.getBody() instanceof EapConfigRespBody) {
                if (((EapConfigRespBody) eapMsg.getBody()).getErrcode() == 0) {
                    DeviceTracker.refresh(mac);
                }
            }

            NetEventUtil.publish(EventType.EVENT_SETTING_REPLY, EapMessage.class, eapMsg, mac);
            return true;

        } else if (type == EapMessageType.UPGRADE_RESPONSE.getIntValue()) {
            log.debug("We got a upgrade response for mac {}, msg: {}", mac, eapMsg);

            if (eapMsg.getBody() instanceof EapUpgradeRespBody) {
                EapUpgradeRespBody upgradeRespBody = (EapUpgradeRespBody) eapMsg.getBody();

                // Error code 50002 destroys only this device's upgrade context; any other non-zero
                // code destroys every context and marks the upgrade manager as aborted.
                if (upgradeRespBody.getErrcode().intValue() == 50002) {
                    log.info("file is same version, destroy upgrade context for mac: {}", mac);
                    UpgradeContextManager.destroy(mac);
                } else if (upgradeRespBody.getErrcode().intValue() != 0) {
                    log.warn("bad upgrade file, destroy all upgrade context for mac: {}", mac);
                    UpgradeContextManager.destroyAll();
                    UpgradeManager.getInstance().setAborted(true);
                }
            }

            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, EapMessage.class, eapMsg, mac);
            return true;
        } else if (type == EapMessageType.EVENT_PORTAL_QUERY.getIntValue()) {
            log.debug("We got a portal query for mac {}, msg {}", mac, eapMsg);
            // During a database restore, portal queries return false, so channelRead forwards them
            // instead of releasing them.
            if (OmadacStatus.isRestoringDb()) {
                log.info("Ignore any incoming portal query message while controller is restoring db");
                return false;
            }
            // A portal query with any other body type falls through to the final return false.
            if (eapMsg.getBody() instanceof PortalQueryBody) {
                NetEventUtil.publish(EventType.EVENT_PORTAL_QUERY, EapMessage.class, eapMsg, mac);
                return true;
            }
        } else if (type == EapMessageType.FORGET_RESPONSE.getIntValue()) {
            log.debug("We got a forget response for mac {}, msg {}", mac, eapMsg);
            // Reports result 0 for this MAC without reading the message body.
            ForgetHelper.onResponse(0, mac);
            return true;
        }

        // unhandled message
        return false;
    }
}
