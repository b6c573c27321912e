/*
 * Periodically sweeps the adopt-connection map for devices whose last refresh is older than the
 * adopt timeout. For each stale device it tears down the adopt channel, the adopt connection and
 * the context, then publishes an adopt-timeout event carrying the MAC. Freshness comes from the
 * ApConnection timestamp, which is renewed through ApConnectionHolder.updateAdoptConnection.
 */
package com.elranex.eap.net.context;

import com.elranex.eap.device.EventType;
import com.elranex.eap.domain.message.TimeoutType;
import com.elranex.eap.net.constants.TransportConfig;
import com.elranex.eap.net.event.NetEventUtil;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApAdoptTimeoutTask implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long MILLS_PER_SECOND = 1000l;

    @Override
    public void run() {
        Map<String, ApConnection> connectionMap = ApConnectionHolder.getAdoptConnectionMap();
        Iterator<Map.Entry<String, ApConnection>> iterator = connectionMap.entrySet().iterator();
        while (iterator.hasNext()) { //遍历连接Map
            Map.Entry<String, ApConnection> entry = iterator.next();
            String mac = entry.getKey();
            ApConnection connection = entry.getValue();
            // ADOPT_CHANNEL_TIME_OUT is in seconds, so the age in milliseconds is compared against
            // it times 1000; a 30 second limit would expire an entry once it is more than 30000 ms
            // old.
            long now = System.currentTimeMillis();
            //判断是否超时,并处理超时
            if (now - connection.getLastRefreshTime() > TransportConfig.ADOPT_CHANNEL_TIME_OUT * MILLS_PER_SECOND) {
                logger.debug("Adopting device time out for mac: " + mac);
                // The entry is removed through ApContextUtil while this loop is still iterating,
                // and the ConcurrentHashMap iterator tolerates that removal without throwing.
                handleTimeout(mac);
            }

        }
    }

    /**
     * 处理超时
     *
     * @param mac 关闭连接的端口所连接的AP设备
     */
    private void handleTimeout(String mac) {
        //移除纳管连接相关数据
        ApContextUtil.destroyAdoptingAp(mac);
        //触发上层超时通知业务
        NetEventUtil.publish(EventType.EVENT_TIMEOUT, TimeoutType.class, TimeoutType.ADOPT_TIMEOUT, mac);
    }
}
