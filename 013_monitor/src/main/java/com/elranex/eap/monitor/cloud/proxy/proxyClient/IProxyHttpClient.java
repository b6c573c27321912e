/*
 * Contract for the proxy tunnel client: connect opens a tunnel with device info, reconnect reopens
 * it with a server key, sendPostRequest writes a POST on an open channel context, and stop shuts
 * the tunnel down.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient;

import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.net.URI;

import org.json.JSONObject;

public interface IProxyHttpClient
{
    public OperationResponse connect(String host, int port, URI uri, String reqId,
            JSONObject deviceInfoJson)
            throws Exception;

    public OperationResponse reconnect(String host, int port, URI uri, String reqId,
            String serverKey);

    public ResErrorCode sendPostRequest(ChannelHandlerContext ctx, URI uri, ByteBuf content, String reqId);

    public void stop();
}
