/*
 * Handles messages that an access point sends over its management connection. Each read saves the
 * context and takes the header mac as the device id. It refreshes that device's context and
 * connection status, then dispatches by message type to publish an inform, setting-reply,
 * upgrade-reply or portal-query event. An upgrade response with an error code also tears down
 * upgrade state. A message with no header, an unknown type, or a portal query with another body is
 * passed on down the pipeline.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.context.ApConnectionHolder;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.service.EapManageServiceImpl;
import com.elranex.eap.net.upgrade.context.UpgradeContextHolder;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AP管理连接的handler类，处理AP上报的消息
 *
 */
public class EapManageServerHandler extends ChannelInboundHandlerAdapter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * deviceId stays null until the first message with a header arrives, so early log lines show
	 * null.
	 */
	private String deviceId;

	private ChannelHandlerContext ctx;

	public void channelActive(ChannelHandlerContext ctx) {
		logger.debug("Manage server handler ctx: " + ctx);
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// The cast assumes EapMessageDecoder runs upstream; any other object throws a
		// ClassCastException here.
		EapMessage eapMsg = (EapMessage) msg;
		// ctx must be saved first because handleMessage reads this.ctx when it refreshes
		// ApContextHolder.
		this.ctx = ctx;
		boolean handled = handleMessage(eapMsg);
		if (!handled) {
			logger.warn("Unknown message type for mac: " + deviceId);
			// In the pipelines that L3DecisionHandler builds, this handler is last, so a forwarded
			// message reaches the pipeline's end.
			ctx.fireChannelRead(msg);
		}
	}

	/**
	 * Exceptions are neither forwarded nor acted on here, and the channel is not closed by this
	 * handler.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		if (cause instanceof IOException || cause instanceof DecoderException) {
			// IO异常和数据解析错误不打印
		} else {
			logger.warn("Manage channel exception for mac: " + deviceId, cause);
		}
	}

	private boolean handleMessage(EapMessage eapMsg) {
		EapHeader header = eapMsg.getHeader();
		if (header == null) {
			return false;
		}
		logger.debug("MESSAGE:  " + header.toString());
		String mac = header.getMac();
		this.deviceId = mac;
		// This runs for every message that has a header, before the type is checked.
		ApContextHolder.updateApManageContext(mac, ctx);
		// 更新设备链接状态
		ApConnectionHolder.updateManageConnection(mac);
		int type = header.getType();
		if (type == EapMessageType.INFORM_REQUEST.getIntValue()) {
			logger.debug("We got a inform request for mac: " + mac);
			// 更新设备链接状态
			ApConnectionHolder.updateManageConnection(mac);
			NetEventUtil.publish(EventType.EVENT_INFO, EapMessage.class, eapMsg, mac);
			return true;
		} else if (type == EapMessageType.SET_RESPONSE.getIntValue()) {
			logger.debug("We got a setting response for mac: " + mac);
			// The connection refresh depends on error code 0, but the setting-reply event below is
			// published for any body.
			if( eapMsg.getBody() instanceof EapConfigRespBody ){
				EapConfigRespBody ecrb = (EapConfigRespBody) eapMsg.getBody();
				if( ecrb.getErrcode() == 0 )
					// 更新设备链接状态
					ApConnectionHolder.updateManageConnection(mac);
			}
			NetEventUtil.publish(EventType.EVENT_SETTING_REPLY, EapMessage.class, eapMsg, mac);
			return true;
		} else if (type == EapMessageType.UPGRADE_RESPONSE.getIntValue()) {
			logger.debug("We got a upgrade response for mac: " + mac + ", msg: " + eapMsg);
			if( eapMsg.getBody() instanceof EapUpgradeRespBody ) {
				EapUpgradeRespBody eurb = (EapUpgradeRespBody) eapMsg.getBody();
				// 50002 clears only this device's upgrade context, and any other nonzero code
				// clears every device's context and stops the upgrade. A code of 0 leaves the
				// state alone. The event is published in each of these cases.
				if( eurb.getErrcode() == 50002 ) {
					logger.debug("file is same version, destroy upgrade context for mac: " + mac);
					UpgradeContextHolder.destroyContext(mac);
				} else if( eurb.getErrcode()!= 0){

					logger.debug("bad upgrade file, destroy all upgrade context for mac: " + mac);
					UpgradeContextHolder.destroyAllContext();
					EapManageServiceImpl.getInstance().stopUpgrade();

				}
			}
            NetEventUtil.publish(EventType.EVENT_UPGRADE_REPLY, EapMessage.class, eapMsg, mac);
			return true;
		} else if (type == EapMessageType.EVENT_PORTAL_QUERY.getIntValue()) {
			logger.debug("We got a portal query for mac:" + mac + ",msg: " + eapMsg);
			// A portal query with any other body falls through to return false and is forwarded.
			if (eapMsg.getBody() instanceof PortalQueryBody) {
				NetEventUtil.publish(EventType.EVENT_PORTAL_QUERY, EapMessage.class, eapMsg, mac);
				return true;
			}
		}
		return false;
	}

}
