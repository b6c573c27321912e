/*
 * Turns JSON packet text into EAP header, body and message objects. Each method parses the text to
 * a map, takes the header or body entry and converts it to the target type. parseMessage reads the
 * header first because its type code selects the body class.
 */
package com.elranex.eap.messaging;

import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.Map;

public class MessageParser {

    private static final String HEADER_KEY = "header";
    private static final String BODY_KEY = "body";


    public static EapHeader parseHeader(String packet) {
        // Empty or null text and a missing header entry both give null instead of an exception.
        if (StringUtil.isEmpty(packet)) {
            return null;
        }
        Map<String, Object> map = JsonUtils.toMap(packet);
        Object headerMap = map.get(HEADER_KEY);
        if (headerMap == null) {
            return null;
        }
        EapHeader header = JsonUtils.convertValue(headerMap, EapHeader.class);
        return header;
    }

    @SuppressWarnings("unchecked")
    public static <clazz> MessageBody parseBody(String packet, Class<? extends Object> clazz) {
        if (StringUtil.isEmpty(packet)) {
            return null;
        }
        Object object = null;
        // For non-empty text, the class is checked before the JSON is used, so an unsupported
        // class fails with IllegalArgumentException even when the packet is valid.
        if (MessageBody.class.isAssignableFrom(clazz)) {
            Map<String, Object> map = JsonUtils.toMap(packet);
            Object bodyMap = map.get(BODY_KEY);
            if (bodyMap == null) {
                return null;
            }
            object = JsonUtils.convertValue(bodyMap, clazz);
        } else {
            throw new IllegalArgumentException(clazz + " is not supported ");
        }
        return (MessageBody) object;
    }

    @SuppressWarnings("unchecked")
    public static EapMessage parseMessage(String source) {
        if(source == null || source.isEmpty()){
            return null;
        }
        Map<String, Object> map = JsonUtils.toMap(source);
        if (map == null) {
            return null;
        }
        Object headerMap = map.get(HEADER_KEY);
        if (headerMap == null) {
            return null;
        }
        EapHeader header = JsonUtils.convertValue(headerMap, EapHeader.class);
        // The header's type code is mapped to its EapMessageType, whose body class decides how the
        // body JSON is bound.
        Class<? extends MessageBody> messageBodyClazz = EapMessageType
                .getEapMessageTypeByIntValue((header.getType()))
                .getMessageBodyClass();
        // A type with no body class makes the whole result null, not a message without a body.
        if (messageBodyClazz == null) {
            return null;
        }
        MessageBody bodyObject = null;
        Object bodyMap = map.get(BODY_KEY);
        // A missing body entry still yields a message, with a null body.
        if (bodyMap != null) {
            bodyObject = JsonUtils.convertValue(bodyMap, messageBodyClazz);
        }
        EapMessage message = new EapMessage();
        message.setHeader(header);
        message.setBody(bodyObject);
        return message;
    }

    /**
     * Binds the whole text to the search response, not a header or body entry.
     */
    public static ControllerSearchResponse parseControllerSearchResponse(String source) {
        return JsonUtils.fromJson(source, ControllerSearchResponse.class);
    }

}
