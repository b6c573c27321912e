package com.elranex.eap.domain.message;

import com.elranex.eap.domain.message.header.EapHeader;

/**
 * One EAP protocol message: a JSON object with a "header" and a "body". The header type selects
 * the body class (EapMessageType#getMessageBodyClass()); types without payload carry a null body.
 */
public class EapMessage {

    private EapHeader header;

    /**
     * Null for header types without a payload, so check it before use; toString then shows
     * body=null.
     */
    private MessageBody body;

    public EapHeader getHeader() {
        return header;
    }

    public void setHeader(EapHeader header) {
        this.header = header;
    }

    public MessageBody getBody() {
        return body;
    }

    public void setBody(MessageBody body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "EapMessage [header=" + header + ", body=" + body + "]";
    }
}
