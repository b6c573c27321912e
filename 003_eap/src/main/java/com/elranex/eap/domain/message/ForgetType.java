/*
 * Two forget variants, matching FORGET_REQUEST and FORGET_REQUEST_NO_RESET.
 */
package com.elranex.eap.domain.message;

public enum ForgetType {
    FORGET_RESET,
    FORGET_NO_RESET
}
