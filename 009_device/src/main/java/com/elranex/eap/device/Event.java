package com.elranex.eap.device;

import com.elranex.eap.domain.message.Message;

/**
 * One device event handed to DeviceContext.knock: its type, the device mac it concerns, the "in"
 * message it brings and the "out" message its handlers fill. The device is set on the event
 * before the state machine runs, so handlers can reach it through the event.
 */
public class Event {

    private EventType type;

    /**
     * With the one-argument constructor, deviceId and in stay null until deviceId is set.
     */
    private String deviceId;

    private Message in;

    /**
     * Null until a handler calls setOut.
     */
    private Message out;

    private AbstractDevice device;

    public Event(EventType type) {
        this.type = type;
    }

    public Event(EventType type, String deviceId, Message in) {
        this.type = type;
        this.deviceId = deviceId;
        this.in = in;
    }

    public EventType getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Message getIn() {
        return in;
    }

    public Message getOut() {
        return out;
    }

    public void setOut(Message out) {
        this.out = out;
    }

    public AbstractDevice getDevice() {
        return device;
    }

    public void setDevice(AbstractDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        // Prints only the type and deviceId, never the messages or the device.
        return "Event [type=" + type + ", deviceId=" + deviceId + "]";
    }
}
