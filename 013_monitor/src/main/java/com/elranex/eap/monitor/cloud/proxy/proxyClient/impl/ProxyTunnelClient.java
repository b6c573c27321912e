/*
 * Runs one TLS proxy tunnel on the calling thread and tears it down. runTunnel builds a fresh
 * event loop group, a client-mode SSL engine and a handler pool, connects, and then blocks until
 * the channel closes. However the run ends, its finally block cleans up, clears the running flag
 * and records the request as closed in ProxyStateManager. shutdown may be called from another
 * thread to end the run early.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.multicontrol.ResErrorCode;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

class ProxyTunnelClient
{
    private EventLoopGroup eventLoopGroup;
    private ChannelFuture channelFuture;
    MappingJackson2HttpMessageConverter converter;
    ExecutorService executor;
    /**
     * Volatile because runTunnel sets it on the worker thread while connect and reconnect read it
     * on the caller's thread.
     */
    private volatile boolean running = false;
    private static final int POOL_SIZE = 5;
    private static final int QUEUE_CAPACITY = 6;

    public ProxyTunnelClient(MappingJackson2HttpMessageConverter converter)
    {
        this.converter = converter;
    }

    public void runTunnel(String host, int port, DefaultFullHttpRequest request, String requestId)
    {
        String reason = "Connection was closed";
        try {
            running = true;
            eventLoopGroup = new NioEventLoopGroup();

            SSLEngine engine = SslContextProvider.getSslContext().createSSLEngine();
            engine.setUseClientMode(true);

            // A new pool of five threads, with room for six waiting tasks, is made on each run and
            // shut down by shutdown.
            executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY));

            Bootstrap bs = new Bootstrap();
            bs.group(eventLoopGroup);
            bs.channel(NioSocketChannel.class);
            bs.option(ChannelOption.SO_KEEPALIVE, true);
            bs.handler(new ProxyChannelInitializer(this, engine, request));

            ProxyHttpClientImpl.logger.debug("connect to host {}",
                    InetAddress.getByName(host).toString());
            // Both sync calls block: the first until the connection is made or fails, the second
            // for the whole life of the tunnel.
            channelFuture = bs.connect(host, port).sync();

            channelFuture.channel().closeFuture().sync();
        } catch (Exception e) {
            ProxyHttpClientImpl.logger.warn(e.toString());
            reason = "Proxy client run failed: " + e.toString();
        } finally {
            // cleanup runs before running turns false, so a connect that then sees false finds the
            // old pools already shut down. replaceRequest records the reason only if the request
            // was not finished earlier.
            cleanup();
            running = false;
            ProxyStateManager.replaceRequest(requestId,
                    ResErrorCode.PROXY_CONNECTION_CLOSED.getCode(), reason);
        }
    }

    /**
     * Each resource is set to null after it is shut down, so a repeated call, or a call before any
     * run, does nothing further.
     */
    public void shutdown()
    {
        if (eventLoopGroup != null) {
            eventLoopGroup.shutdownGracefully();
            eventLoopGroup = null;
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public boolean isRunning() { return running; }

    /**
     * Only a CONNECTED server is moved to DISCONNECTED with its context cleared, in place and
     * under the shared lock. CONNECTING and RECONNECTING are handled afterwards by replaceRequest.
     */
    private void cleanup()
    {
        ProxyHttpClientImpl.logger.info("ProxyHttpClient close connect");

        synchronized (ProxyStateManager.lock) {
            ProxyServer server = ProxyStateManager.getServer();
            if (ConnectionStatus.CONNECTED
                    .equals(server.getConnectionStatus())) {
                server.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                server.setCtx(null);
                ProxyStateManager.setServer(server);
            }
        }
        shutdown();
    }
}
