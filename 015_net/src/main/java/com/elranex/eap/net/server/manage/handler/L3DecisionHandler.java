/*
 * Runs first on a new management connection. On channelActive it looks up a key for the remote ip
 * and port, appends the matching handler stack, then removes itself from the pipeline. With a key,
 * the L2 stack decodes and encodes frames, encrypted unless debug mode is on, and ends in
 * EapManageServerHandler. Without a key, the L3 stack has decoders only and ends in
 * UnificationManageServerHandler. Every stack frames data with a length field at offset 0 that is
 * stripped on read.
 */
package com.elranex.eap.net.server.manage.handler;

import com.elranex.eap.debug.Debug;
import com.elranex.eap.net.commons.codec.EapMessageDecoder;
import com.elranex.eap.net.commons.codec.EapMessageEncoder;
import com.elranex.eap.server.codec.DecryptingFrameDecoder;
import com.elranex.eap.net.commons.codec.LengthFieldEncrypter;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.context.ApContextHolder;
import com.elranex.eap.net.util.ChannelUtil;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接建立时先进入这个handler，根据ip和port是否有key来初始化后续的handler
 * 如果有key，则初始化L2层的handler，否则初始化L3层的handler
 * 初始化完成后，这个handler会从pipeline中移除
 *
 */
public class L3DecisionHandler extends ChannelInboundHandlerAdapter {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ChannelHandlerContext ctx;

	/**
	 * The key is set in channelActive and handed to the decrypting decoder and encrypter; null
	 * selects the L3 stack.
	 */
	byte[] key;

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		this.ctx = ctx;

		String ip = ChannelUtil.getIpByContext(ctx);
		int port = ChannelUtil.getPortByContext(ctx);
		// 查找这个ip和port是否有key
		key = ApContextHolder.getKeyByIpAndPort(ip, port);
		if (key != null) {
			logger.debug("Init L2 handler for ip: " + ip + ", port:" + port);
			initL2Handler(ctx.pipeline());
		} else {
			logger.debug("Init L3 handler for ip: " + ip + ", port:" + port);
			initL3Handler(ctx.pipeline());
		}
		// The new handlers sit after this one, so removing it leaves them in place. channelActive
		// is not fired onward, so the added handlers never see it.
		ctx.pipeline().remove(this);
	}

	private void initL3Handler(ChannelPipeline pipeline) {
		// With adjustment 0 and strip equal to the field length, a field value of 10 yields a
		// frame of the next 10 bytes with the length field removed.
		pipeline.addLast(new LengthFieldBasedFrameDecoder(TransportConfig.MAX_ADOPT_FRAME_LENGTH, 0,
		    TransportConfig.PACKET_LENGTH_FIELD_LEN, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
		pipeline.addLast(new EapMessageDecoder());
		pipeline.addLast(new UnificationManageServerHandler());
	}

	private void initL2Handler(ChannelPipeline pipeline) {
		// Debug mode skips encryption and uses the plain length-field codec.
		if (Debug.isDebug()) {
			initHandlersNoEncryption(pipeline);
		} else {
			initHandlersWithEncryption(pipeline);
		}
		logger.debug("Manage handler adjust: " + pipeline.names());
	}

	private void initHandlersWithEncryption(ChannelPipeline pipeline) {
		// Inbound data runs through the handlers in the order they were added. Writes run in
		// reverse, so EapMessageEncoder serializes first and LengthFieldEncrypter then adds the
		// length and encrypts.
		pipeline.addLast(new DecryptingFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH,
		    TransportConfig.PACKET_LENGTH_FIELD_LEN, TransportConfig.PACKET_LENGTH_FIELD_LEN, key));
		pipeline.addLast(new EapMessageDecoder());
		pipeline.addLast(new LengthFieldEncrypter(TransportConfig.PACKET_LENGTH_FIELD_LEN, key));
		pipeline.addLast(new EapMessageEncoder());
		pipeline.addLast(new EapManageServerHandler());
	}

	private void initHandlersNoEncryption(ChannelPipeline pipeline) {
		pipeline.addLast(new LengthFieldBasedFrameDecoder(TransportConfig.MAX_INFORM_FRAME_LENGTH, 0,
		    TransportConfig.PACKET_LENGTH_FIELD_LEN, 0, TransportConfig.PACKET_LENGTH_FIELD_LEN));
		pipeline.addLast(new EapMessageDecoder());
		// The prepender writes a length field of the same width as the decoder expects, so both
		// directions share one framing.
		pipeline.addLast(new LengthFieldPrepender(TransportConfig.PACKET_LENGTH_FIELD_LEN));
		pipeline.addLast(new EapMessageEncoder());
		pipeline.addLast(new EapManageServerHandler());
	}
}
