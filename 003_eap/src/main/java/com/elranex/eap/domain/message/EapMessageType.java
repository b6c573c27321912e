/*
 * Defines the EAP message kinds and pairs each one with a numeric code and the MessageBody class
 * for its payload. Each constant overrides getMessageBodyClass, so code can turn a received number
 * into a constant with getEapMessageTypeByIntValue and then find the body class to use. The codes
 * are all distinct and most are single bits. Five kinds share EapNullBody because their messages
 * carry no payload.
 */
package com.elranex.eap.domain.message;

import com.elranex.eap.domain.message.body.AdoptRequestBody;
import com.elranex.eap.domain.message.body.AdoptRespBody;
import com.elranex.eap.domain.message.body.AuthorizationBody;
import com.elranex.eap.domain.message.body.DiscoveryBody;
import com.elranex.eap.domain.message.body.EapConfigBody;
import com.elranex.eap.domain.message.body.EapConfigRespBody;
import com.elranex.eap.domain.message.body.EapInformBody;
import com.elranex.eap.domain.message.body.EapUpgradeBody;
import com.elranex.eap.domain.message.body.EapUpgradeRespBody;
import com.elranex.eap.domain.message.body.PortalQueryBody;
import com.elranex.eap.domain.message.body.PreAdoptRequestBody;

public enum EapMessageType {
    DISCOVERY(0x01) {
        @Override
        public Class<DiscoveryBody> getMessageBodyClass() {
            return  DiscoveryBody.class;
        }
    },
    PRE_ADOPT_REQEUST(0x02) {
        @Override
        public Class<PreAdoptRequestBody> getMessageBodyClass() {
            return  PreAdoptRequestBody.class;
        }
    },

    /**
     * 0x03 equals DISCOVERY | PRE_ADOPT_REQEUST, so this code is not a single bit and cannot be
     * tested as a flag alongside those two.
     */
    PRE_CONNECT_INFO(0x03) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapNullBody.class;
        }
    },

    ADOPT_REQUEST(0x10) {
        @Override
        public Class<AdoptRequestBody> getMessageBodyClass() {
            return AdoptRequestBody.class;
        }
    },
    ADOPT_RESPONSE(0x20) {
        @Override
        public Class<AdoptRespBody> getMessageBodyClass() {

            return AdoptRespBody.class;
        }
    },
    INFORM_REQUEST(0x100) {
        @Override
        public Class<EapInformBody> getMessageBodyClass() {
            return EapInformBody.class;
        }
    },

    INFORM_RESPONSE(0x200) {

        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapNullBody.class;
        }
    },

    SET_REQUEST(0x1000) {
        @Override
        public Class<EapConfigBody> getMessageBodyClass() {
            return EapConfigBody.class;
        }
    },
    SET_RESPONSE(0x2000) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapConfigRespBody.class;
        }
    },

    FORGET_REQUEST(0x4000) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapNullBody.class;
        }
    },

    UPGRADE_REQUEST(0x8000) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapUpgradeBody.class;
        }
    },

    UPGRADE_RESPONSE(0x10000) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapUpgradeRespBody.class;
        }
    },

    /**
     * This constant is declared after larger codes, so ordinal order does not follow code order;
     * 0x40 fills a bit left free between ADOPT_RESPONSE and INFORM_REQUEST.
     */
    EVENT_PORTAL_QUERY(0x40) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return PortalQueryBody.class;
        }
    },
    EVENT_PORTAL_AUTH(0x80) {
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return AuthorizationBody.class;
        }
    },

    FORGET_REQUEST_NO_RESET(0x20000){
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapNullBody.class;
        }
    },

    /**
     * The AP's answer to FORGET_REQUEST or FORGET_REQUEST_NO_RESET, with no payload; it takes the
     * next free bit after FORGET_REQUEST_NO_RESET.
     */
    FORGET_RESPONSE(0x40000){
        @Override
        public Class<? extends MessageBody> getMessageBodyClass() {
            return EapNullBody.class;
        }
    };

    /**
     * The constructor sets this once and nothing changes it afterwards, so each constant keeps its
     * code.
     */
    private int intValue;

    private EapMessageType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * Every constant must override this, and callers get the concrete body class tied to that
     * message kind.
     */
    public abstract Class<? extends MessageBody> getMessageBodyClass();

    /**
     * Scans values() linearly, which builds a new array on each call; since codes are distinct,
     * the first match is the only one, so 0x2000 returns SET_RESPONSE.
     */
    public static EapMessageType getEapMessageTypeByIntValue(int intVal) {
        for (EapMessageType eapMessageType : EapMessageType.values()) {
            if (eapMessageType.getIntValue() == intVal) {
                return eapMessageType;
            }
        }
        // An unknown code such as 0x04 yields null rather than an exception, so callers must check
        // for it.
        return null;
    }
}
