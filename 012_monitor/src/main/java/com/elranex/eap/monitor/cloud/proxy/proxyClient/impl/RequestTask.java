/*
 * Runs one incoming request through ProxyClientHandler.handleProxyRequest on a pool thread and
 * then releases it.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.util.ReferenceCountUtil;

class RequestTask implements Runnable {
    final ProxyClientHandler owner;
    final ChannelHandlerContext context;
    final Object message;

    RequestTask(ProxyClientHandler owner, ChannelHandlerContext context, Object message) {
        this.owner = owner;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // The cast relies on the aggregator having produced a full request.
            owner.handleProxyRequest(context, (FullHttpRequest) message);
        }
        finally {
            // The message is released even when handling throws, so code that needs the request
            // after run returns must retain it first.
            ReferenceCountUtil.release(message);
        }
    }
}
