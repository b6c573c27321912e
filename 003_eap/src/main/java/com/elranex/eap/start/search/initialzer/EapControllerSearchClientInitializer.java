package com.elranex.eap.start.search.initialzer;

import com.elranex.eap.start.search.handler.EapControllerSearchMessageEncoder;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.DatagramChannel;

import java.net.InetSocketAddress;

/**
 * <p>Sets up the datagram channel pipeline used to send controller search
 * requests to the given remote address.
 */
public class EapControllerSearchClientInitializer extends ChannelInitializer<DatagramChannel> {
	private final InetSocketAddress remoteAddress;
	
	public EapControllerSearchClientInitializer(final InetSocketAddress remoteAddress){
		this.remoteAddress = remoteAddress;
	}
	@Override
	protected void initChannel(DatagramChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// Only the encoder is installed, so this pipeline sends search requests but has no handler
		// to decode replies.
		pipeline.addLast(new EapControllerSearchMessageEncoder(remoteAddress));
	}

}
