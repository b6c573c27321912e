/*
 * Builds the pipeline for each tunnel socket: TLS, a codec that reads and writes both HTTP
 * requests and responses, decompression, aggregation into full messages, response compression and
 * finally ProxyClientHandler. Netty calls initChannel once when the channel is registered, and it
 * simply delegates to initPipeline.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLEngine;

class ProxyChannelInitializer extends ChannelInitializer<SocketChannel> {
    final SSLEngine sslEngine;
    final DefaultFullHttpRequest request;
    final ProxyTunnelClient client;

    ProxyChannelInitializer(ProxyTunnelClient client, SSLEngine sslEngine, DefaultFullHttpRequest request) {
        this.client = client;
        this.sslEngine = sslEngine;
        this.request = request;
    }

    /**
     * Order matters. Inbound bytes pass TLS, the decoder, the decompressor and the aggregator
     * before reaching the handler, which casts to full messages. Outbound messages pass the
     * compressor, then the encoder, then TLS.
     */
    public void initPipeline(SocketChannel datagramChannel) throws Exception {
        //ssl handler
        datagramChannel.pipeline().addLast("tsl", new SslHandler(sslEngine));
        //http codec
        datagramChannel.pipeline().addLast(new ProxyHttpObjectDecoder());
        datagramChannel.pipeline().addLast(new ProxyHttpEncoder());
        datagramChannel.pipeline().addLast("inflater", new HttpContentDecompressor());
        // Caps one aggregated body at 50 * 1024 * 1024 = 52,428,800 bytes.
        datagramChannel.pipeline().addLast(new HttpObjectAggregator(50 * 1024 * 1024));
        datagramChannel.pipeline().addLast("deflater", new ProxyContentCompressor());
        //业务逻辑处理
        datagramChannel.pipeline().addLast(new ProxyClientHandler(request, client.converter.getObjectMapper()));
    }

    @Override
    public void initChannel(SocketChannel channel) throws Exception {
        initPipeline(channel);
    }
}
