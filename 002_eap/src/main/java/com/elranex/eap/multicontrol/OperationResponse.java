/*
 * Models the reply to an operation as a numeric error code, an optional message and an optional
 * result object, mapped to and from JSON by Jackson, which skips unknown properties on input. The
 * ResErrorCode constructors copy its numeric code and, for any code but OK, its default message;
 * the three-argument form takes the caller's message instead. success() treats code 0 as success
 * and is kept out of the JSON by @JsonIgnore.
 */
package com.elranex.eap.multicontrol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationResponse {

    private int errorCode;
    private String msg;
    private Object result;

    public OperationResponse() {
        super();
    }

    public OperationResponse(ResErrorCode errCode) {
        super();
        this.errorCode = errCode.getErrCode();
        // For OK the message is left null rather than filled with the code's default text.
        if (!errCode.equals(ResErrorCode.OK))
            this.msg = errCode.getErrMsg();
        this.result = null;
    }

    public OperationResponse(ResErrorCode errCode, Object result) {
        super();
        this.errorCode = errCode.getErrCode();
        if (!errCode.equals(ResErrorCode.OK))
            this.msg = errCode.getErrMsg();
        this.result = result;
    }

    /**
     * Unlike the two constructors above, msg is taken exactly as given, even for OK and even when
     * null.
     */
    public OperationResponse(ResErrorCode errCode, String msg, Object result) {
        super();
        this.errorCode = errCode.getErrCode();
        this.msg = msg;
        this.result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @JsonIgnore
    public boolean success() {
        // Only the numeric code decides the result; msg and result play no part, so a zero code
        // with an error message still counts as success.
        return this.errorCode == 0;
    }

    @Override
    public String toString() {
        // Builds the text reflectively from the fields, so a field added later appears without
        // changing this method.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * A response with a raw error code and the caller's message, for codes passed on as numbers.
     */
    public OperationResponse(int errorCode, String msg) {
        super();
        this.errorCode = errorCode;
        this.msg = msg;
        this.result = null;
    }

    /**
     * The same outcome as an OperationResult: SUCCESS, or GENERAL_ERROR on failure, with its
     * message as msg and its value as the result.
     */
    public OperationResponse(com.elranex.eap.domain.global.OperationResult operationResult) {
        this(operationResult.isSuccess() ? ResErrorCode.SUCCESS : ResErrorCode.GENERAL_ERROR,
                operationResult.getMessage(), operationResult.getValue());
    }
}
