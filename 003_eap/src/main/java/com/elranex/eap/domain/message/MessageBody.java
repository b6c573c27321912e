/*
 * A marker interface with no methods that every message payload class implements.
 */
package com.elranex.eap.domain.message;

public interface MessageBody {
}
