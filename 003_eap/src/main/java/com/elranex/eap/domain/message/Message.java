package com.elranex.eap.domain.message;

/**
 * Content carried by a device Event: the "in" message holds what the event brings (an EapMessage,
 * a TimeoutType, an Authentication...), the "out" message holds the result of handling it.
 */
public class Message {

    /** class of messageContent, given by the sender */
    private Class<?> messageType;

    private Object messageContent;

    /** result flag of an "out" message; false when the event could not be handled */
    private boolean success = true;

    /**
     * Leaves type and content null, with success still true.
     */
    public Message() {
    }

    public Message(Class<?> messageType, Object messageContent) {
        this.messageType = messageType;
        this.messageContent = messageContent;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // Prints only the simple class name, or null when no type was given.
        return "Message [messageType=" + (messageType == null ? null : messageType.getSimpleName())
                + ", success=" + success + ", messageContent=" + messageContent + "]";
    }
}
