/*
 * Writes HTTP initial lines for both responses and requests, so one encoder serves both directions
 * of the tunnel; headers and body are left to HttpObjectEncoder. A response line is "version code
 * reason" and a request line is "method uri version". Tokens are separated by byte 32 (space) and
 * each line ends with CRLF.
 */
package com.elranex.eap.monitor.cloud.proxy.proxyClient.impl;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectEncoder;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyHttpEncoder extends HttpObjectEncoder<HttpMessage> {
    private static Logger logger = LoggerFactory.getLogger(ProxyHttpEncoder.class);
    private static final char SLASH = '/';
    /**
     * The CR and LF bytes that end each initial line.
     */
    private static final byte[] CRLF = new byte[]{(byte) 13, (byte) 10};

    public ProxyHttpEncoder() {
    }

    @Override
    public boolean acceptOutboundMessage(Object msg) throws Exception {
        boolean result = super.acceptOutboundMessage(msg);
        return result;
    }

    @Override
    protected void encodeInitialLine(ByteBuf buf, HttpMessage message) throws Exception {
        if (message instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) message;
            this.writeVersion(response.getProtocolVersion(), buf);
            buf.writeByte(32);

            this.writeStatus(response.getStatus(), buf);
            buf.writeBytes(CRLF);
        } else if (message instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) message;
            this.writeMethod(request.getMethod(), buf);
            buf.writeByte(32);
            String uri = request.getUri();
            // An empty URI is sent as "/".
            if(0 == uri.length())
            {
                uri = uri + SLASH;
            }
            else {
                int start = uri.indexOf("://");
                if (start != -1 && uri.charAt(0) != SLASH) {
                    int index = uri.lastIndexOf(47);
                    if (index <= start + 3) {
                        uri = uri + SLASH;
                    }
                }
            }
            buf.writeBytes(uri.getBytes(CharsetUtil.UTF_8));
            buf.writeByte(32);
            this.writeVersion(request.getProtocolVersion(), buf);
            buf.writeBytes(CRLF);
        } else {
            // Any other message type gets no initial line; only the buffer is logged.
            logger.warn("{}", buf.toString());
        }
    }

    private void writeVersion(HttpVersion version, ByteBuf buf) {
        this.writeString(version.text(), buf);
    }

    private void writeString(CharSequence seq, ByteBuf buf) {
        int len = seq.length();

        for (int i = 0; i < len; ++i) {
            // Each char is cut to its low eight bits, so only ASCII text comes out unchanged.
            buf.writeByte((byte) seq.charAt(i));
        }

    }

    private void writeStatus(HttpResponseStatus status, ByteBuf buf) {
        this.writeString(String.valueOf(status.code()), buf);
        buf.writeByte(32);
        this.writeString(String.valueOf(status.reasonPhrase()), buf);
    }

    private void writeMethod(HttpMethod method, ByteBuf buf) {
        this.writeString(method.name(), buf);
    }
}
