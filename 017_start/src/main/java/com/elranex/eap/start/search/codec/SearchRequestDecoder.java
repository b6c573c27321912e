/*
 * Turns each received UDP datagram into a search request object. The payload is a 4-byte length
 * followed by that many bytes of UTF-8 JSON. The JSON's request_type field picks the class: 1 for
 * a controller search and 2 for an app search. An app request is tagged with the packet's sender
 * so the handler can reply to it.
 */
package com.elranex.eap.start.search.codec;

import com.elranex.eap.controller.search.AppControllerSearchRequest;
import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.util.common.JsonUtils;
import org.apache.commons.lang.StringUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.DatagramPacket;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search request decoder
 * 
 */
public class SearchRequestDecoder extends MessageToMessageDecoder<DatagramPacket> {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    protected void decodeRequest(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out)
            throws Exception {
        // read the datagram's own content, which the decoder releases with the packet
        ByteBuf buf = msg.content();

        int size = buf.readInt();
        // Rejects a negative length or one longer than the bytes that remain; for example, a
        // header of 50 with 40 bytes following is logged and dropped.
        if (size < 0 || size > buf.readableBytes()) {
            logger.warn("Invalid search request length: " + size);
            return;
        }
        byte[] bytes = new byte[size];
        buf.readBytes(bytes);
        String jsonObj = new String(bytes, "UTF-8");
        Object searchRequest = null;

        if (!StringUtils.isEmpty(jsonObj)) {
        		Map<String,Object> m = JsonUtils.toMap(jsonObj);
        		if(m != null){
	        		Integer type = (Integer)m.get("request_type");
	        		// Any other type value, or JSON that does not parse into a map, leaves
	        		// searchRequest null, so nothing is passed down the pipeline.
	        		if( type == 1){
	        			searchRequest = JsonUtils.fromJson(jsonObj, ControllerSearchRequest.class);
	        		}else if(type == 2){
	        			searchRequest = JsonUtils.fromJson(jsonObj,AppControllerSearchRequest.class);
	        			if(searchRequest != null){
		        			((AppControllerSearchRequest)searchRequest).setAdditionalProperty("sender", msg.sender());
	        			}
	        		}
        		}
            logger.debug("[Received search request] :" + searchRequest);
            if (null != searchRequest) {
                out.add(searchRequest);
            }
        }
    }

    @Override
	protected void decode(ChannelHandlerContext ctx, DatagramPacket msg, List<Object> out)
			throws Exception {
		this.decodeRequest(ctx, msg, out);
	}
}
