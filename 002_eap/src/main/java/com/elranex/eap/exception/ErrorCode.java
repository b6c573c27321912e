/*
 * Enumerates error kinds, each paired with a string code; setCode replaces that code for every
 * user of the constant in the process.
 */
package com.elranex.eap.exception;

public enum ErrorCode {
    SYSTEM_IO_ERROR("4000"),
    PORT_ALREADY_IN_USE("5000");

    private String code;
    private ErrorCode(String code){
        this.code=code;
    }
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
