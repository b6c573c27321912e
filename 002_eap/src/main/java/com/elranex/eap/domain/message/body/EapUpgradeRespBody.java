package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of an UPGRADE_RESPONSE message: 0 when the device accepted the upgrade,
 * ErrorCode.ERR_UPGRADE_SAME_VERSION (50002) when it already runs that firmware, any other value
 * for a bad upgrade file.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EapUpgradeRespBody implements MessageBody {

    /**
     * An Integer, so a body without errcode leaves it null and NON_NULL omits it on output; null
     * matches neither 0 nor any error code.
     */
    private Integer errcode;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
