/*
 * Periodically sweeps the managed-connection map and expires each device whose last refresh is
 * older than its own timeout from ApTimeoutHolder. Expiry closes both channels, clears the
 * device's state and publishes a connected-timeout event. A device that is sending a file is
 * refreshed instead of checked, so the transfer keeps the connection alive.
 */
package com.elranex.eap.net.context;

import com.elranex.eap.context.ApTimeoutHolder;
import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.net.event.NetEventUtil;
import com.elranex.eap.util.upgrade.ApSendingFileStore;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApManageTimeoutTask implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long MILLS_PER_SECOND = 1000l;

    @Override
    public void run() {
        Map<String, ApConnection> connectionMap = ApConnectionHolder.getManageConnectionMap();
        Iterator<Map.Entry<String, ApConnection>> iterator = connectionMap.entrySet().iterator();
        while (iterator.hasNext()) { //遍历连接Map
            Map.Entry<String, ApConnection> entry = iterator.next();
            String mac = entry.getKey();
            //设备正在传输文件时刷新连接，不做超时处理
            if (ApSendingFileStore.isSendingFile(mac)) {
                // Replacing the stamp restarts this device's timeout from now; replace keeps the
                // key, so the iteration continues normally.
                ApConnectionHolder.updateManageConnection(mac);
                continue;
            }
            ApConnection connection = entry.getValue();
            long now = System.currentTimeMillis();
            // The timeout is read per MAC in seconds; with 60 seconds, an entry expires once now
            // minus its stamp exceeds 60000 ms.
            if (now - connection.getLastRefreshTime() > ApTimeoutHolder.getTimeout(mac) * MILLS_PER_SECOND) {
                logger.debug("Connected device time out for mac: " + mac);
                handleTimeout(mac);
            }

        }
    }

    /**
     * 处理超时
     * @param mac 关闭连接的端口所连接的AP设备
     */
    private void handleTimeout(String mac) {
        ApContextUtil.destroyConnectedAp(mac);
        //触发上层超时通知业务
        NetEventUtil.publish(EventType.EVENT_TIMEOUT, TimeoutType.class, TimeoutType.CONNECTED_TIMEOUT, mac);
    }
}
