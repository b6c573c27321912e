/*
 * Outbound messaging contract that addresses devices by MAC string, as typed messages or raw
 * bytes, plus a stop call.
 */
package com.elranex.eap.callback;

import com.elranex.eap.domain.message.EapMessage;

import java.util.List;

public interface MessageSender {
    void sendMessage(String mac, EapMessage msg);
    void sendBytes(List<String> macs, byte[] msg);
    void broadcastMessage(String mac, EapMessage msg);
    void stop();
}
