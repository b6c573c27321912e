package com.elranex.eap.domain.global;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The outcome of an operation as the web pages receive it: whether it succeeded, a message for
 * the user and an optional value (the data asked for, an id, an error code...).
 */
public class OperationResult {

    private boolean success;
    private String message;
    /**
     * Null when one of the first two constructors is used. JSON output serializes it by its
     * runtime type.
     */
    private Object value;

    public OperationResult() {
    }

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public OperationResult(boolean success, String message, Object value) {
        this.success = success;
        this.message = message;
        this.value = value;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Same as isSuccess; not a property of its own in JSON.
     */
    @JsonIgnore
    public boolean success() {
        return success;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Reflection prints every field, including the whole value object.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * The same outcome as a multicontrol response: success when its error code is 0, its msg as
     * the message and its result as the value.
     */
    public OperationResult(com.elranex.eap.multicontrol.OperationResponse response) {
        // A null response throws NullPointerException before any field is set.
        this(response.success(), response.getMsg(), response.getResult());
    }
}
