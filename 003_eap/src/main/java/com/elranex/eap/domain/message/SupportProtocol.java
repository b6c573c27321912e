/*
 * Two protocol options, RSA and NONE, with no extra state.
 */
package com.elranex.eap.domain.message;

public enum SupportProtocol {
    RSA, NONE;
}
