/*
 * Turns one UDP datagram into a discovery request object. The datagram holds a 4-byte length
 * followed by that many UTF-8 JSON bytes. request_type 1 yields a ControllerSearchRequest, which
 * is kept only if its ip matches the datagram's source. request_type 2 yields an
 * AppControllerSearchRequest tagged with the sender address. Anything else produces no output.
 */
package com.elranex.eap.start.search.handler;

import com.elranex.eap.controller.search.AppControllerSearchRequest;
import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchRequestDecoder extends MessageToMessageDecoder<DatagramPacket> {
	private Logger log = LoggerFactory.getLogger(this.getClass());


	@Override
	protected void decode(ChannelHandlerContext context, DatagramPacket packet, List<Object> out) throws Exception {
		// read the datagram's own content, which the decoder releases with the packet
		ByteBuf content = packet.content();
		// readInt needs 4 readable bytes and throws when fewer are present.
		int length = content.readInt();
		// For example, a header of 300 with only 120 bytes left, or any negative header, drops the
		// datagram.
		if (length < 0 || length > content.readableBytes()) {
			log.warn("Invalid search request length " + length + " from " + packet.sender() + ", ignore it.");
			return;
		}
		byte[] data = new byte[length];
		content.readBytes(data);
		String jsonStr = new String(data, "UTF-8");
		Object searchRequest = null;
		if (!StringUtil.isEmpty(jsonStr)) {
			Map<String, Object> map = JsonUtils.toMap(jsonStr);
			if (map != null) {
				Integer type = (Integer) map.get("request_type");

				// Other type values leave searchRequest null, so nothing is emitted.
				if (type.intValue() == 1) {
					// controller discovery request
					searchRequest = JsonUtils.fromJson(jsonStr, ControllerSearchRequest.class);
					// A missing ip or a mismatch drops the request. SearchHandler later trusts
					// this ip as the reply target.
					if (searchRequest != null && !isFromSender((ControllerSearchRequest) searchRequest, packet)) {
						log.warn("Search request ip does not match sender " + packet.sender() + ", ignore it.");
						searchRequest = null;
					}
				} else if (type.intValue() == 2) {
					// App discovery request
					searchRequest = JsonUtils.fromJson(jsonStr, AppControllerSearchRequest.class);
					// SearchHandler reads this "sender" entry to address its encrypted reply and
					// to find a matching local IP.
					if (searchRequest != null) {
						((AppControllerSearchRequest) searchRequest).setAdditionalProperty("sender", packet.sender());
					}

				}
			}
			log.debug("[Received search request] :" + searchRequest);
			if (null != searchRequest) {
				out.add(searchRequest);
			}
		}
	}

	private static boolean isFromSender(ControllerSearchRequest request, DatagramPacket packet) {
		InetSocketAddress sender = packet.sender();
		if (sender == null || sender.getAddress() == null || request.getIp() == null) {
			return false;
		}
		return sender.getAddress().getHostAddress().equals(request.getIp().trim());
	}
}
