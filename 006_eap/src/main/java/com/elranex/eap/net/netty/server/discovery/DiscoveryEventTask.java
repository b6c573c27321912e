/*
 * Runs on a discovery worker thread. It publishes one received message as a discovery event keyed
 * by its mac, then releases the message whether or not publishing throws, so each task that runs
 * releases its message once.
 */
package com.elranex.eap.net.netty.server.discovery;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.EapMessage;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.net.netty.server.DeviceCache;

import io.netty.util.ReferenceCountUtil;

class DiscoveryEventTask implements Runnable {
    private EapMessage message;
    private String mac;

    public DiscoveryEventTask(EapMessage message, String mac) {
        this.message = message;
        this.mac = mac;
    }

    @Override
    public void run() {
        try {
            // The guard skips the cache lookup for the remote address when debug logging is off.
            if (DiscoveryHandler.logger.isDebugEnabled()) {
                DiscoveryHandler.logger.debug("Publish discovery event for mac: {}, remote ip: {}", mac,
                        DeviceCache.getRemoteAddress(mac));
            }
            NetEventUtil.publish(EventType.EVENT_DISCOVERY, EapMessage.class, message, mac);
        } finally {
            // Keep reference count correct.
            ReferenceCountUtil.release(message);
        }
    }
}
