/*
 * Periodic task that times out devices stuck in adoption. Each run compares the age of every
 * adopt-connection timestamp with adoptChannelTimeout. An expired device is disconnected and an
 * ADOPT_TIMEOUT event is fired for it. TimeoutScheduler runs it every three seconds.
 */
package com.elranex.eap.net.session;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.net.config.NettyConfig;
import com.elranex.eap.net.event.EventNotifier;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdoptTimeoutChecker implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final long MILLIS_PER_SECOND = 1000;

    @Override
    public void run() {
        // ConcurrentHashMap iterators are weakly consistent, so handleTimeout can remove entries
        // during this loop without a ConcurrentModificationException.
        for (Map.Entry<String, TimestampHolder> entry
                : ConnectionRegistry.getAdoptConnections().entrySet()) {
            String mac = entry.getKey();
            TimestampHolder holder = entry.getValue();

            // The int timeout times the long constant is computed in long. Example: with a timeout
            // of 30 seconds, the limit is 30000 ms, so an entry added 31000 ms ago times out and
            // one added 29000 ms ago waits for a later run.
            if (System.currentTimeMillis() - holder.getTimestamp()
                    > NettyConfig.adoptChannelTimeout * MILLIS_PER_SECOND) {
                logger.debug("Adopting device time out for mac: " + mac);
                handleTimeout(mac);
            }
        }
    }

    private void handleTimeout(String mac) {
        // The lighter disconnect is used here: it closes only the inbound channel and removes the
        // adopt entry and the session.
        ConnectionCloser.disconnect(mac);
        EventNotifier.fireNetEvent(EventType.EVENT_TIMEOUT, TimeoutType.class, TimeoutType.ADOPT_TIMEOUT, mac);
    }
}
