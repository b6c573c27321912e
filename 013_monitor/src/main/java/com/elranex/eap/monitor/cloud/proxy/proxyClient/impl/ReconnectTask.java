/*
 * Runnable for the reconnect path, matching ConnectTask field for field. It likewise blocks in
 * runTunnel until the tunnel's channel closes, carrying the token request and the request id.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.handler.codec.http.DefaultFullHttpRequest;

class ReconnectTask implements Runnable
{
    final String host;
    final int port;
    final DefaultFullHttpRequest request;
    final String requestId;
    final ProxyHttpClientImpl client;

    ReconnectTask(ProxyHttpClientImpl client, String host, int port,
                  DefaultFullHttpRequest request, String requestId)
    {
        this.client = client;
        this.host = host;
        this.port = port;
        this.request = request;
        this.requestId = requestId;
    }

    @Override
    public void run() { this.client.proxyClient.runTunnel(host, port, request, requestId); }
}
