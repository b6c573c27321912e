/*
 * An empty MessageBody for message kinds that carry no payload.
 */
package com.elranex.eap.domain.message;

public class EapNullBody implements  MessageBody{
}
