package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of an ADOPT_REQUEST message: the encrypted credentials ("auth"), their hash and the
 * controller's signature over them (see MessageFactory#buildAdoptRequest).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdoptRequestBody implements MessageBody {

    /**
     * Each of the three is left out of the JSON while null, so a body with one of them unset still
     * serializes.
     */
    private String auth;

    private String hash;

    private String sign;

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
