/*
 * Netty content compressor that leaves outgoing HTTP requests untouched and lets the base
 * compressor decide for every other outbound message, logging each decision at trace level.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyContentCompressor extends HttpContentCompressor
{
    private static final Logger logger =
            LoggerFactory.getLogger(ProxyContentCompressor.class);

    public ProxyContentCompressor() { }

    @Override
    public boolean acceptOutboundMessage(Object msg) throws Exception
    {
        // Requests are never taken up by the compressor, so their bodies and Content-Length go out
        // exactly as built.
        if (msg instanceof HttpRequest) {
            logger.trace("msg is HttpRequest");
            return false;
        }

        boolean accept = super.acceptOutboundMessage(msg);
        logger.trace("acceptOutboundMessage {}", accept);
        return accept;
    }
}
