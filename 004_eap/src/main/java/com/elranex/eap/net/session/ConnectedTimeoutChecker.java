/*
 * Periodic task that times out managed devices. Each run scans the manage-connection map and
 * refreshes the timestamp of any device DeviceStateUtil reports as busy. Any other device whose
 * timestamp is older than its DeviceRecords timeout is force-disconnected, and a CONNECTED_TIMEOUT
 * event is fired for it. TimeoutScheduler runs it every three seconds.
 */
package com.elranex.eap.net.session;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.net.event.EventNotifier;
import com.elranex.eap.record.DeviceRecords;
import com.elranex.eap.util.state.DeviceStateUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedTimeoutChecker implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final long MILLIS_PER_SECOND = 1000;

    @Override
    public void run() {
        // The whole scan is wrapped in a catch because a scheduled executor suppresses all later
        // runs once a run throws; a failure here only ends the current pass.
        try {
            for (Map.Entry<String, TimestampHolder> entry : ConnectionRegistry.getManageConnections().entrySet()) {
                String mac = entry.getKey();
                // busy devices are kept alive instead of timing out
                if (DeviceStateUtil.isBusy(mac)) {
                    // The refresh replaces the timestamp with the current time, so the countdown
                    // restarts from when the device stops being busy. If the entry was removed
                    // meanwhile, refresh throws and the rest of this pass is abandoned.
                    ConnectionRegistry.refreshManageConnection(mac);
                    continue;
                }

                TimestampHolder holder = entry.getValue();
                if (System.currentTimeMillis() - holder.getTimestamp()
                        > DeviceRecords.getTimeoutSeconds(mac) * MILLIS_PER_SECOND) {
                    logger.debug("Connected device time out for mac: " + mac);
                    handleTimeout(mac);
                }
            }
        } catch (Exception e) {
            logger.warn(e.toString(), e);
        }

    }

    private void handleTimeout(String mac) {
        ConnectionCloser.forceDisconnect(mac);
        EventNotifier.fireNetEvent(EventType.EVENT_TIMEOUT, TimeoutType.class, TimeoutType.CONNECTED_TIMEOUT, mac);
    }

}
