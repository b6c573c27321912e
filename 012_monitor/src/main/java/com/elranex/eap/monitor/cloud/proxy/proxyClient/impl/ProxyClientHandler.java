/*
 * Runs the client side of a tunnel to a proxy server; one channel carries both this side's own
 * requests with their responses and requests sent in by the server. On activation it writes the
 * prebuilt connect or reconnect request. After that, each aggregated response is handled on the
 * event loop, and each incoming request is queued on a shared four-thread pool through
 * RequestTask. Responses are matched by X-Request-Id to the request kind recorded in
 * ProxyServerHolder. The matching handler then updates the ProxyServer state under the holder's
 * lock and records a result code for that id.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elranex.eap.monitor.cloud.network.CloudHelper;
import com.elranex.eap.monitor.cloud.proxy.holder.ProxyServerHolder;
import com.elranex.eap.monitor.cloud.proxy.constant.ConnectionStatus;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyResponse;
import com.elranex.eap.monitor.cloud.proxy.proxyClient.model.ProxyServer;
import com.elranex.eap.multicontrol.ResErrorCode;
import com.elranex.eap.util.CommonResponses;
import com.elranex.eap.util.CommonUtils;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ProxyClientHandler extends ChannelInboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(ProxyClientHandler.class);
    /**
     * Static, so one instance serves every handler. Each call of the two-argument constructor
     * replaces its object mapper, so the mapper from the last handler built is the one used.
     */
    private static final CloudProxyHandler transferStreamHandler = new CloudProxyHandler();
    /**
     * Static pool of four threads shared by all handlers. Incoming requests run here instead of on
     * the event loop, so several may be processed at once and finish out of order.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private DefaultFullHttpRequest request;
    private ObjectMapper objectMapper;

    public ProxyClientHandler(DefaultFullHttpRequest request) {
        this.request = request;
    }

    public ProxyClientHandler(DefaultFullHttpRequest request, ObjectMapper objectMapper) {
        this.request = request;
        this.objectMapper = objectMapper;
        this.transferStreamHandler.setObjectMapper(objectMapper);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        logger.debug("channelActive, going to send connect/reconnet request");
        // The request is sent once per activation. With a null request only an error is logged and
        // the channel stays open.
        if (request != null) {
            ctx.writeAndFlush(request);
        } else {
            logger.error("connectRequest is null, must build connectRequest to connect/reconnet to server");
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Ownership of an incoming request passes to RequestTask, which releases it after
        // handling; releasing it here would free the buffer before the worker reads it.
        if (msg instanceof HttpRequest) {
            executor.execute(new RequestTask(this, ctx, msg));
        } else if (msg instanceof HttpResponse) {
            //response
            try {
                // Responses are handled inline on the event loop thread and released afterwards
                // whatever the outcome; the boolean result is not used here.
                handleResponse(ctx, msg);
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error(cause.getMessage(), cause);
        ctx.close();
    }

    /**
     * handle host response.
     */
    @SuppressWarnings("unchecked")
    private boolean handleResponse(ChannelHandlerContext context, Object o) {
        // The cast holds because HttpObjectAggregator sits earlier in the pipeline and emits full
        // responses.
        FullHttpResponse httpResponse = (FullHttpResponse) o;
        String helloResult = httpResponse.headers().get("Hello");
        // Heartbeat replies, marked by a Hello header of exactly "true", are checked before any
        // body parsing and only refresh the last receive time.
        if (!StringUtil.isEmpty(helloResult) && helloResult.equals("true")) {
            logger.debug("receive heart beat response");
            handleHeartbeatResponse(context);
            return true;
        }

        if (o instanceof HttpContent) {
            HttpContent httpContent = (HttpContent) o;
            ByteBuf buf = httpContent.content();
            String json = buf.toString(CharsetUtil.UTF_8);
            // The body is decoded as UTF-8 JSON into a ProxyResponse before the request id is
            // checked.
            ProxyResponse proxyResponse = JsonUtils.fromJson(json, ProxyResponse.class);

            String requestId = httpResponse.headers().get("X-Request-Id");
            if (StringUtil.isEmpty(requestId)) {
                logger.warn("Invalid response, missing requestId");
                return false;
            }
            // type of the request that was registered under this request id
            int rqeuestStatus = ProxyServerHolder.getRequestStatus(requestId);
            switch (rqeuestStatus) {
                case 1:
                    handleConnectResponse(context, proxyResponse, requestId);
                    break;
                case 2:
                    handleReconnectResponse(context, proxyResponse, requestId);
                    break;
                case 3:
                    handleResumeResponse(context, proxyResponse, requestId);
                    break;
                default:
                    logger.warn("Invalid response, ignore it");
                    return false;
            }
        } else {
            logger.warn("Invalid response");
            return false;
        }
        return true;
    }

    private void handleConnectResponse(ChannelHandlerContext context, ProxyResponse proxyResponse, String requestId) {
        // All four response handlers hold ProxyServerHolder.lock while they fetch the server
        // state, change it and store it back with setServer, so updates from different responses
        // do not interleave.
        synchronized (ProxyServerHolder.lock) {
            ProxyServer proxyServer = ProxyServerHolder.getServerCopy();
            try {
                if (proxyResponse.isSuccess()) {
                    JSONObject result = JSONObject.fromObject(proxyResponse.getResult());
                    // helloInterval defaults to 40 when absent. Zero or a negative value records
                    // INVALID_HELLO_INTERVAL and marks the server disconnected, and the state is
                    // stored before the early return.
                    int helloInterval = result.optInt("helloInterval", 40);
                    if (helloInterval <= 0) {
                        logger.warn("Invlaid helloIntervar {}", helloInterval);
                        ProxyServerHolder.putRequestStatus(requestId, ResErrorCode.INVALID_HELLO_INTERVAL.getCode());
                        proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                        ProxyServerHolder.setServer(proxyServer);
                        return;
                    }

                    // getString and getInt throw when a key is missing, so serverKey, expiresIn
                    // and serverUrl are mandatory. A missing one lands in the catch below, which
                    // records CONNECT_RESPONSE_ERROR and marks the server disconnected.
                    proxyServer.setServerKey(result.getString("serverKey"));
                    proxyServer.setExpiresIn(result.getInt("expiresIn"));
                    proxyServer.setServerUrl(result.getString("serverUrl"));
                    proxyServer.setHelloInterval(helloInterval);
                    // connectionTimeout defaults to 180 when absent.
                    long connectTimeout = result.optLong("connectionTimeout", 180L);
                    proxyServer.setConnectedTimeout(connectTimeout);
                    // A single timestamp is used for the update, receive and hello times, so all
                    // three start equal.
                    long currentTime = System.currentTimeMillis();
                    proxyServer.setUpdateTime(currentTime);
                    proxyServer.setLastRecvTime(currentTime);
                    proxyServer.setLastHelloTime(currentTime);
                    proxyServer.setConnectionStatus(ConnectionStatus.CONNECTED);
                    proxyServer.setCtx(context);
                    proxyServer.setReconnFailedCnt(0);
                    ProxyServerHolder.putRequestStatus(requestId, ResErrorCode.SUCCESS.getCode());
                    if (logger.isDebugEnabled()) {
                        // Only the key length is logged, never the key itself.
                        logger.debug("serverkey length: {}", proxyServer.getServerKey().length());
                    }
                } else {
                    logger.warn("Failed to connect to proxy server, err is {}", proxyResponse.getMsg());
                    ProxyServerHolder.putRequestStatus(requestId, proxyResponse.getErrorCode());
                    proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                }
            } catch (Exception e) {
                logger.warn("Failed to parse response from proxy server, exception is {}", e.toString());
                ProxyServerHolder.putRequestStatus(requestId, ResErrorCode.CONNECT_RESPONSE_ERROR.getCode());
                proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            }
            // Reached after success, refusal and parse errors alike; only the invalid-interval
            // path skips it, because that path stores the state itself.
            ProxyServerHolder.setServer(proxyServer);
        }
    }

    private void handleReconnectResponse(ChannelHandlerContext context, ProxyResponse proxyResponse, String requestId) {
        synchronized (ProxyServerHolder.lock) {
            ProxyServer proxyServer = ProxyServerHolder.getServerCopy();
            try {
                if (proxyResponse.isSuccess()) {
                    JSONObject result = JSONObject.fromObject(proxyResponse.getResult());
                    // A reconnect result needs only expiresIn and serverUrl. The key, hello
                    // interval, timeout and update time keep their earlier values.
                    int expiresIn = result.getInt("expiresIn");
                    logger.debug("expiresIn: {}", expiresIn);
                    proxyServer.setExpiresIn(expiresIn);

                    long currentTime = System.currentTimeMillis();
                    proxyServer.setLastRecvTime(currentTime);
                    proxyServer.setLastHelloTime(currentTime);
                    proxyServer.setConnectionStatus(ConnectionStatus.CONNECTED);
                    proxyServer.setCtx(context);
                    proxyServer.setServerUrl(result.getString("serverUrl"));
                    proxyServer.setReconnFailedCnt(0);
                    // On success the response's own error code is recorded, not SUCCESS.
                    ProxyServerHolder.putRequestStatus(requestId, proxyResponse.getErrorCode());
                } else {
                    logger.warn("Failed to reconnect to proxy server, err is {}", proxyResponse.getMsg());
                    proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
                    ProxyServerHolder.putRequestStatus(requestId, proxyResponse.getErrorCode());
                }
            } catch (Exception e) {
                logger.warn("Failed to parse response from proxy server, exception is {}", e.toString());
                ProxyServerHolder.putRequestStatus(requestId, ResErrorCode.RECONNECT_RESPONSE_ERROR.getCode());
                proxyServer.setConnectionStatus(ConnectionStatus.DISCONNECTED);
            }
            ProxyServerHolder.setServer(proxyServer);
        }
    }

    private void handleResumeResponse(ChannelHandlerContext context, ProxyResponse proxyResponse, String requestId) {
        synchronized (ProxyServerHolder.lock) {
            ProxyServer proxyServer = ProxyServerHolder.getServerCopy();
            try {
                // Resume refreshes the update and receive times but not the last hello time. It
                // writes the server back only on success; on refusal or a parse error just the
                // request status changes.
                if (proxyResponse.isSuccess()) {
                    JSONObject result = JSONObject.fromObject(proxyResponse.getResult());
                    int expiresIn = result.getInt("expiresIn");
                    logger.debug("expiresIn: {}", expiresIn);
                    proxyServer.setExpiresIn(expiresIn);

                    long currentTime = System.currentTimeMillis();
                    proxyServer.setUpdateTime(currentTime);
                    proxyServer.setLastRecvTime(currentTime);
                    proxyServer.setConnectionStatus(ConnectionStatus.CONNECTED);
                    proxyServer.setCtx(context);
                    proxyServer.setReconnFailedCnt(0);

                    ProxyServerHolder.setServer(proxyServer);
                    ProxyServerHolder.putRequestStatus(requestId, proxyResponse.getErrorCode());
                } else {
                    logger.warn("Failed to resumeServerKey to proxy server, err is {}", proxyResponse.getMsg());
                    ProxyServerHolder.putRequestStatus(requestId, proxyResponse.getErrorCode());
                }
            } catch (Exception e) {
                logger.warn("Failed to parse response from proxy server, exception is {}", e.toString());
                ProxyServerHolder.putRequestStatus(requestId, ResErrorCode.RESUME_RESPONSE_ERROR.getCode());
            }
        }
    }

    private void handleHeartbeatResponse(ChannelHandlerContext context) {
        synchronized (ProxyServerHolder.lock) {
            ProxyServer proxyServer = ProxyServerHolder.getServerCopy();
            // Only the receive time moves; connection status and hello time stay as they were.
            proxyServer.setLastRecvTime(System.currentTimeMillis());
            ProxyServerHolder.setServer(proxyServer);
        }
    }

    /**
     * Called from RequestTask on a pool thread. Returns false without writing any reply for a null
     * argument, an empty URI, an unknown path or an exception.
     */
    boolean handleProxyRequest(ChannelHandlerContext context, FullHttpRequest request) {
        if (request == null || context == null) {
            logger.warn("Invalid ctx or request");
            return false;
        }
        String uri = request.getUri();
        try {
            if (StringUtils.isEmpty(uri)) {
                logger.warn("Invalid proxy request, missing uri");
                return false;
            } else {
                QueryStringDecoder decoder = new QueryStringDecoder(uri);
                // Only the path is compared. For example,
                // "/proxy/transferStream?transferId=7&sessionId=s&accountId=a" matches, and its
                // query is available through decoder.parameters().
                if (decoder.path().equals("/proxy/transferStream")) {
                    handleTransferStream(context, request, decoder);
                    return true;
                } else {
                    logger.warn("unsupport uri {}", uri);
                    return false;
                }
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return false;
        }
    }


    private void handleTransferStream(ChannelHandlerContext context, FullHttpRequest request, QueryStringDecoder decoder) {
        // The receive time is refreshed before the parameters are checked, so even a malformed
        // transfer request updates it.
        ProxyServerHolder.updateReceiveTime();
        // transferId is read outside the try so the error reply below can carry it. If it is
        // absent, get returns null and the NullPointerException reaches handleProxyRequest, which
        // logs it and sends nothing.
        String transferId = decoder.parameters().get("transferId").get(0);
        try {
            // A missing sessionId or accountId throws inside the try and produces a
            // TRANSFER_STREAM_ERROR reply tagged with the transferId.
            String sessionId = decoder.parameters().get("sessionId").get(0);
            String accountId = decoder.parameters().get("accountId").get(0);
            FullHttpResponse response = transferStreamHandler.transferStream(context, request, sessionId, accountId, transferId);
            // A null result means nothing is written here.
            if (response != null) {
                ProxyServerHolder.writeAndFlush(context, response);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            ProxyServerHolder.writeAndFlush(
                    context, CloudHelper.buildHttpResponse(objectMapper, CommonResponses.TRANSFER_STREAM_ERROR, transferId));
        }
    }

}
