/*
 * Carries one ap event through the message queue: the mac it concerns, what happened, and the ap
 * model; all three fields stay mutable through setters.
 */
package com.elranex.eap.ui.discoveryutility.messaging;

import com.elranex.eap.ui.discoveryutility.model.APModel;

public class QueuedMessage {
    // message type: new, update, timeout, delete
    private MessageType type;

    // device mac address
    private String mac;

    // ap model
    private APModel model;

    /**
     * The mac is kept apart from the model; the processor uses it as the key when storing or
     * removing the ap.
     */
    public QueuedMessage(String mac, MessageType type, APModel model) {
        this.type = type;
        this.mac = mac;
        this.model = model;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public APModel getModel() {
        return model;
    }

    public void setModel(APModel model) {
        this.model = model;
    }

}
