/*
 * Sends pre-adopt requests to devices over UDP from a socket bound to the discovery port. The
 * constructor only prepares a Bootstrap; bind() opens the channel, and sendPreAdopt relies on it,
 * since channel is null until then. Each send builds an EapMessage carrying the device id in
 * header and body and localIp in the body, turns it to JSON and prefixes it with a length. The
 * destination is the address stored in DeviceCache for that device id, which EapMessageDecoder
 * records from each received packet's sender. shutdown() releases the event loop threads.
 */
package com.elranex.eap.net.netty.server.adopt;

import com.elranex.eap.device.AbstractDevice;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.netty.server.DeviceCache;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 向设备发送预接管(pre adopt)请求
 *
 */
public class PreAdoptSender {
	
	private final EventLoopGroup group;
	
	private final Bootstrap bootstrap;
	
	private String localIp;
	
	private Channel channel;
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
    public PreAdoptSender(String localIp){
    	this.localIp = localIp;
    	group = new NioEventLoopGroup();
    	bootstrap = new Bootstrap();
    	// SO_REUSEADDR lets this socket share the discovery port with another socket bound to it,
    	// where the platform allows that. SO_BROADCAST permits sending to broadcast addresses.
    	bootstrap.group(group).channel(NioDatagramChannel.class)
        .option(ChannelOption.SO_REUSEADDR, true)
        .option(ChannelOption.SO_BROADCAST, true)
        .handler(new NoOpChannelInitializer());
    }
    
    public void bind() throws Exception {
    	// With no localIp the socket binds on all local addresses, otherwise only on that one.
    	// syncUninterruptibly blocks until the bind completes and rethrows its failure, for
    	// example when the port cannot be bound.
    	channel = StringUtil.isEmpty(localIp) ? bootstrap.bind(NettyConfig.discoveryPort).syncUninterruptibly().channel() :
    		bootstrap.bind(localIp, NettyConfig.discoveryPort).syncUninterruptibly().channel();
    }
    
    public void sendPreAdopt(AbstractDevice device) {
    	EapMessage message = buildPreAdoptMessage(device);
    	logger.debug("Send pre adopt username: " + device.getUsername());
    	String msgStr = JsonUtils.toJson(message);
    	ByteBuf firstMsg = Unpooled.buffer();
		// writeInt puts a 4-byte prefix, high byte first, ahead of the UTF-8 JSON text.
		firstMsg.writeInt(msgStr.length());
		firstMsg.writeBytes(msgStr.getBytes(CharsetUtil.UTF_8));
		
		InetSocketAddress remoteAddress = remoteAddressOf(device);
		DatagramPacket datagramPacket = new DatagramPacket(firstMsg, remoteAddress);
		// writeAndFlush returns at once; the result of the send is not awaited, so this method
		// does not learn whether the packet went out.
		channel.writeAndFlush(datagramPacket);

		logger.debug("Send pre adopt message for mac :" + device.getDeviceId() + ", remote address: " + remoteAddress);
    }
    
    private InetSocketAddress remoteAddressOf(AbstractDevice device) {
    	// The address comes from the map that EapMessageDecoder fills, keyed by the normalized
    	// header MAC of received messages.
    	return DeviceCache.getRemoteAddress(device.getDeviceId());
    }
    
    private EapMessage buildPreAdoptMessage(AbstractDevice device) {
    	EapMessage message = new EapMessage();
    	EapHeader header = new EapHeader();
    	PreAdoptRequestBody body = new PreAdoptRequestBody();
    	
    	header.setVersion(NettyConfig.protoVersion);
    	header.setType(EapMessageType.PRE_ADOPT_REQEUST.getIntValue());
    	header.setMac(device.getDeviceId());
    	
    	body.setMac(device.getDeviceId());
    	// The body carries localIp exactly as given to the constructor, even when it is empty and
    	// the socket was bound to all addresses.
    	body.setIp(localIp);
    	
    	message.setHeader(header);
    	message.setBody(body);
    	return message;
    }
    
    public void shutdown() {
        group.shutdownGracefully();
    }
    
}
