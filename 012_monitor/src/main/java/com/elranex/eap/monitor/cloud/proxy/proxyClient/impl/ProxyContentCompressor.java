/*
 * Compresses outbound HTTP responses as HttpContentCompressor does, but lets outbound requests
 * through untouched, because the same channel also sends requests.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyContentCompressor extends HttpContentCompressor {
    private static Logger logger = LoggerFactory.getLogger(ProxyContentCompressor.class);

    @Override
    public boolean acceptOutboundMessage(Object msg) throws Exception {
        // Returning false makes the codec forward the request to the next handler unchanged.
        if (msg instanceof HttpRequest) {
            logger.trace("msg is HttpRequest");
            return false;
        } else {
            boolean result = super.acceptOutboundMessage(msg);
            logger.trace("acceptOutboundMessage {}", result);
            return result;
        }
    }
}
