package com.elranex.eap.domain.message.body;

import com.elranex.eap.domain.message.MessageBody;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Body of a SET_RESPONSE message: the result code of a SET_REQUEST and the sequence id of the
 * EapConfigBody it answers. An errcode of 0 means the setting was applied.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EapConfigRespBody implements MessageBody {

    /**
     * Boxed, so a reply without errcode leaves null, which is neither 0 nor success; comparing it
     * as an int throws NullPointerException.
     */
    private Integer errcode;

    /**
     * Null when absent; match it to its request only after a null check.
     */
    private Integer sequenceId;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public Integer getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(Integer sequenceId) {
        this.sequenceId = sequenceId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
