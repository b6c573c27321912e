/*
 * DiscoveryHandler queues one of these Runnables for each accepted discovery message. On a pool
 * thread it logs the cached remote address for the MAC and fires an EVENT_DISCOVERY net event
 * carrying the message.
 */
package com.elranex.eap.discovery.handler;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.net.netty.server.DeviceCache;

class DiscoveryPublishTask implements Runnable {

    private EapMessage message;
    private String mac;

    public DiscoveryPublishTask(EapMessage message, String mac) {
        this.message = message;
        this.mac = mac;
    }

    @Override
    public void run() {
        DiscoveryHandler.logger.debug("Publish discovery event for mac: {}, remote ip: {}", mac,
                                      DeviceCache.getRemoteAddress(mac));
        EventNotifier.fireNetEvent(EventType.EVENT_DISCOVERY, EapMessage.class, message, mac);
    }
}
