/*
 * Spring bean that starts proxy tunnels and sends requests over them. connect and reconnect build
 * a full HTTP request and hand a task to a single worker thread, which runs
 * ProxyTunnelClient.runTunnel and blocks there while the tunnel is up. Both return at once, and
 * the end of the tunnel is recorded in ProxyStateManager under the request id. sendPostRequest
 * instead writes straight to a channel context that is already open. setConverter must run before
 * any other call, because it creates the tunnel client that all of them use.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import com.elranex.eap.monitor.cloud.proxy.constant.ProxyConstants;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.IProxyHttpClient;
import com.elranex.eap.monitor.cloud.proxy.state.ProxyStateManager;
import com.elranex.eap.multicontrol.OperationResponse;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.obfuscate.KeepClass;
import com.elranex.eap.util.CommonResponses;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;

@Component("proxyHttpClient")
@KeepClass
public class ProxyHttpClientImpl implements IProxyHttpClient
{
    static final Logger logger =
            LoggerFactory.getLogger(ProxyHttpClientImpl.class);
    private MappingJackson2HttpMessageConverter converter;
    /**
     * Created by setConverter; it is package-visible so the connect and reconnect tasks can reach
     * runTunnel.
     */
    ProxyTunnelClient proxyClient;
    /**
     * One thread and a one-slot queue: a running tunnel holds the thread, one more task may wait,
     * and a third submission is rejected. Example: connect while a tunnel runs shuts that tunnel
     * down, and the new task waits in the queue until the old run returns.
     */
    private ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));

    public void setConverter(MappingJackson2HttpMessageConverter converter)
    {
        this.converter = converter;
        this.proxyClient = new ProxyTunnelClient(converter);
    }
    
    @Override
    public OperationResponse connect(String host, int port, URI uri, String reqId,
            JSONObject deviceInfoJson)
            throws Exception
    {
        // An earlier tunnel that is still running is shut down first; its own finally block then
        // marks its request closed.
        if (proxyClient.isRunning()) {
            logger.error("Old proxy client is running, some bad thing happened");
            proxyClient.shutdown();
        }
        
        DefaultFullHttpRequest request =
                buildJsonRequest(host, uri, reqId, deviceInfoJson);
        // Only the queueing is checked here, so SUCCESS means the task was accepted, not that the
        // tunnel connected.
        try {
            executor.execute(new ConnectTask(this, host, port, request, reqId));
        } catch (RejectedExecutionException e) {
            logger.error(e.toString(), e);
            return new OperationResponse(ResErrorCode.FAILED.getCode(),
                    "Execute connect thread failed: " + e.toString());
        }
        return CommonResponses.SUCCESS;
    }


    @Override
    public OperationResponse reconnect(String host, int port, URI uri, String reqId,
            String serverKey)
    {
        if (proxyClient.isRunning()) {
            logger.error("Old proxy client is running, some bad thing happened");
            proxyClient.shutdown();
        }
        
        // Same flow as connect, except the request carries the server key as a cookie instead of a
        // JSON body.
        DefaultFullHttpRequest request =
                buildTokenRequest(host, uri, reqId, serverKey);
        try {
            executor.execute(new ReconnectTask(this, host, port, request, reqId));
        } catch (RejectedExecutionException e) {
            logger.error(e.toString(), e);
            return new OperationResponse(ResErrorCode.FAILED.getCode(),
                    "Execute reconnect thread failed: " + e.toString());
        }
        return CommonResponses.SUCCESS;
    }

    @Override
    public ResErrorCode sendPostRequest(ChannelHandlerContext ctx, URI uri, ByteBuf content,
            String reqId)
    {
        // Without content the request has an empty body and Content-Length 0. The request id
        // header is added only when reqId is non-null.
        DefaultFullHttpRequest request;
        // POST method
        if (content == null) {
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.POST, uri.toASCIIString());
        } else {
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.POST, uri.toASCIIString(), content);
        }
        request.headers().set(HttpHeaders.Names.CONNECTION,
                HttpHeaders.Values.KEEP_ALIVE);
        if (reqId != null) {
            request.headers().set(ProxyConstants.HEADER_REQUEST_ID, reqId);
        }
        request.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
                request.content().readableBytes());
        // The write is handed to the context and runs asynchronously, so SUCCESS reports only that
        // it was issued.
        ProxyStateManager.sendToContext(ctx, request);
        return ResErrorCode.SUCCESS;
    }

    @Override
    public void stop()
    {
        // Ends the current tunnel's event loop and worker pool; runTunnel's own cleanup then
        // finishes the request.
        proxyClient.shutdown();
    }

    /**
     * With device info, the JSON text becomes a UTF-8 body on a GET; without it, an empty POST is
     * built. In both cases Content-Length matches the body's readable bytes, for example 0 in the
     * empty case.
     */
    private DefaultFullHttpRequest buildJsonRequest(String host, URI uri,
            String reqId, JSONObject json) throws Exception
    {
        DefaultFullHttpRequest request;
        if (json != null) {
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, uri.toASCIIString(),
                    Unpooled.wrappedBuffer(json.toString().getBytes("UTF-8")));
        } else {
            request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.POST, uri.toASCIIString());
        }
        request.headers().set(HttpHeaders.Names.HOST, host);
        request.headers().set(HttpHeaders.Names.CONNECTION,
                HttpHeaders.Values.KEEP_ALIVE);
        request.headers().set(HttpHeaders.Names.ACCEPT,
                ProxyConstants.CONTENT_TYPE_JSON);
        request.headers().set(ProxyConstants.HEADER_REQUEST_ID, reqId);
        request.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
                request.content().readableBytes());
        return request;
    }

    /**
     * Empty POST whose only credential is the server key, sent as the DT-Token cookie, so
     * Content-Length is 0.
     */
    private DefaultFullHttpRequest buildTokenRequest(String host, URI uri,
            String reqId, String serverKey)
    {
        DefaultFullHttpRequest request = new DefaultFullHttpRequest(
                HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString());
        request.headers().set(HttpHeaders.Names.HOST, host);
        request.headers().set(HttpHeaders.Names.CONNECTION,
                HttpHeaders.Values.KEEP_ALIVE);
        request.headers().set(HttpHeaders.Names.ACCEPT,
                ProxyConstants.CONTENT_TYPE_JSON);
        request.headers().set(HttpHeaders.Names.COOKIE,
                "DT-Token=" + serverKey);
        request.headers().set(ProxyConstants.HEADER_REQUEST_ID, reqId);
        request.headers().set(HttpHeaders.Names.CONTENT_LENGTH,
                request.content().readableBytes());
        return request;
    }
}
