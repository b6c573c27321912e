/*
 * Turns JSON text shaped as an object with "header" and "body" fields into message objects. Each
 * method first parses the text into a map and then converts only the part it needs.
 * parseEapMessage reads the header's type first and uses it to choose the class the body is
 * converted into. The search request and response parsers bind the whole text directly. Most of
 * the methods return null for empty input or a missing field rather than throwing.
 */
package com.elranex.eap.net.util;

import com.elranex.eap.controller.search.ControllerSearchRequest;
import com.elranex.eap.controller.search.ControllerSearchResponse;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.domain.message.EapMessageType;
import com.elranex.eap.domain.message.MessageBody;
import com.elranex.eap.domain.message.header.EapHeader;
import com.elranex.eap.util.common.JsonUtils;
import com.elranex.eap.util.common.StringUtil;

import java.util.Map;

public class ParseUtil {

    private static final String HEADER = "header";
    private static final String BODY = "body";

    /**
     * Returns null when the text is empty or has no "header" field. Any body in the text is
     * ignored.
     */
    public static EapHeader parseHeader(String json) {
        if (StringUtil.isNull(json)) {
            return null;
        }
        Map<String, Object> map = JsonUtils.toMap(json);
        Object headerValue = map.get(HEADER);
        if (headerValue == null) {
            return null;
        }
        return JsonUtils.convertValue(headerValue, EapHeader.class);

    }

    /**
     * The type parameter T is not used. The body type is chosen only by clazz.
     */
    public static <T> MessageBody parseBody(String json, Class<? extends Object> clazz) {
        if (StringUtil.isNull(json)) {
            return null;
        }
        MessageBody body = null;
        // This check runs after the empty-text check, so empty text returns null even when clazz
        // is not a MessageBody subtype.
        if (!MessageBody.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException((clazz + " is not supported "));
        }
        Map<String, Object> map = JsonUtils.toMap(json);
        Object bodyValue = map.get(BODY);
        if (bodyValue == null) {
            return null;
        }
        body = (MessageBody) JsonUtils.convertValue(bodyValue, clazz);
        return body;
    }

    public static EapMessage parseEapMessage(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        Map<String, Object> map = JsonUtils.toMap(json);
        if (map == null) {
            return null;
        }
        Object headerValue = map.get(HEADER);
        if (headerValue == null) {
            return null;
        }
        EapHeader header = JsonUtils.convertValue(headerValue, EapHeader.class);
        // The header's integer type chooses the body class. For example, a PRE_CONNECT_INFO type
        // converts the body into that type's own MessageBody class.
        EapMessageType messageType = EapMessageType.getEapMessageTypeByIntValue(header.getType());
        Class<? extends MessageBody> clazz = messageType.getMessageBodyClass();
        // A message type with no body class makes the whole parse return null, even if the header
        // is valid.
        if (clazz == null) {
            return null;
        }
        MessageBody body = null;
        Object bodyValue = map.get(BODY);
        // A missing "body" field still yields a message, with its header set and its body null.
        if (bodyValue != null) {
            body = JsonUtils.convertValue(bodyValue, clazz);
        }

        EapMessage eapMessage = new EapMessage();
        eapMessage.setHeader(header);
        eapMessage.setBody(body);
        return eapMessage;
    }

    /**
     * Text is bound directly to the class, with no empty-input check here.
     */
    public static ControllerSearchRequest parseSearchRequest(String json) {
        return JsonUtils.fromJson(json, ControllerSearchRequest.class);
    }

    public static ControllerSearchResponse parseSearchResponse(String json) {
        return JsonUtils.fromJson(json, ControllerSearchResponse.class);
    }

}
