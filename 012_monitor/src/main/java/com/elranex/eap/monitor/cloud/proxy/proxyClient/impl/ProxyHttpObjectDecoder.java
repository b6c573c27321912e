/*
 * Decodes HTTP messages on a channel that carries both responses and requests, deciding for each
 * message from the first token of its initial line. decodingRequest remembers the last choice, so
 * a line that fails to parse yields a placeholder of the same kind.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyHttpObjectDecoder extends HttpObjectDecoder {
    private static final Logger logger = LoggerFactory.getLogger(ProxyHttpObjectDecoder.class);
    private static final HttpResponseStatus unknownStatus = new HttpResponseStatus(999, "Unknown");
    /**
     * Starts true, so an invalid message before any line has been classified becomes a bad
     * request.
     */
    private boolean decodingRequest = true;

    public ProxyHttpObjectDecoder() {
    }

    public ProxyHttpObjectDecoder(int maxInitialLineLength, int maxHeaderSize, int maxChunkSize) {
        super(maxInitialLineLength, maxHeaderSize, maxChunkSize, true);
    }

    public ProxyHttpObjectDecoder(int maxInitialLineLength, int maxHeaderSize, int maxChunkSize, boolean validateHeaders) {
        super(maxInitialLineLength, maxHeaderSize, maxChunkSize, true, validateHeaders);
    }

    @Override
    protected HttpMessage createMessage(String[] initialLine) throws Exception {
        try {
            // Only a first token equal to "HTTP/1.1" marks a response; for example, "HTTP/1.1 200
            // OK" gives status 200 with reason "OK". Any other line, such as "GET
            // /proxy/transferStream HTTP/1.1", is read as method, uri and version.
            if (initialLine[0].equals(HttpVersion.HTTP_1_1.text())) {
                logger.trace("Is a http response");
                // The flag is set before the status is parsed, so a non-numeric code still
                // produces an invalid response rather than an invalid request.
                decodingRequest = false;
                return new DefaultHttpResponse(
                        HttpVersion.valueOf(initialLine[0]),
                        new HttpResponseStatus(Integer.valueOf(initialLine[1]), initialLine[2]),
                        validateHeaders);
            } else {
                logger.trace("Is a http request");
                decodingRequest = true;
                return new DefaultHttpRequest(
                        HttpVersion.valueOf(initialLine[2]),
                        HttpMethod.valueOf(initialLine[0]), initialLine[1], validateHeaders);
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            return createInvalidMessage();
        }
    }

    @Override
    protected HttpMessage createInvalidMessage() {
        if (decodingRequest) {
            // The placeholders are a GET of "/bad-request" or a response with status 999.
            return new DefaultHttpRequest(HttpVersion.HTTP_1_0, HttpMethod.GET, "/bad-request", validateHeaders);
        } else {
            return new DefaultHttpResponse(HttpVersion.HTTP_1_0, unknownStatus, validateHeaders);
        }
    }

    protected boolean isDecodingRequest() {
        return decodingRequest;
    }
}
