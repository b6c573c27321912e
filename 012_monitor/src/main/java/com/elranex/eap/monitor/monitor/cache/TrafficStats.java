/*
 * Keeps per-AP and per-client traffic totals in static concurrent maps keyed by MAC. Each
 * BasicStat is created with the current time when its MAC is first seen. AP totals accumulate,
 * with each addApTraffic adding to the running sum, while client totals are overwritten with the
 * latest value given. Readers get 0 for a MAC that has no entry.
 */
package com.elranex.eap.monitor.monitor.cache;

import com.elranex.eap.domain.eap.bean.BasicStat;
import com.elranex.eap.util.time.TimeUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description
 *             <p>
 *             记录第一次获取实时信息的时间和上行，下行流量
 *             </p>
 */
public class TrafficStats {

    private static ConcurrentHashMap<String, BasicStat> apTraffic     = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, BasicStat> clientTraffic = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, BasicStat> getApTraffic() {
        return apTraffic;
    }

    public static void setApTraffic(ConcurrentHashMap<String, BasicStat> apTraffic) {
        TrafficStats.apTraffic = apTraffic;
    }

    public static ConcurrentHashMap<String, BasicStat> getClientTraffic() {
        return clientTraffic;
    }

    public static void setClientTraffic(ConcurrentHashMap<String, BasicStat> clientTraffic) {
        TrafficStats.clientTraffic = clientTraffic;
    }

    public static Long getApTotalTraffic(String apMac) {
        BasicStat basicStat = apTraffic.get(apMac);
        if (null == basicStat) {
            return 0l;
        } else {
            return basicStat.getTotalTraffic();
        }
    }

    public static Long getClientTotalTraffic(String clientMac) {
        BasicStat basicStat = clientTraffic.get(clientMac);
        if (null == basicStat) {
            return 0l;
        } else {
            return basicStat.getTotalTraffic();
        }
    }

    /**
     * 清除ap带宽监测
     */
    public static void clearApTraffic() {
        apTraffic.clear();
    }

    /**
     * Example: calls with 100 and then 50 for the same AP leave a total of 150, and only the first
     * call records the start time.
     */
    public static void addApTraffic(String apMac, long upstream) {
        BasicStat apBasic = apTraffic.get(apMac);
        if (null == apBasic) {
            apTraffic
                .put(apMac, new BasicStat(upstream, TimeUtils.currentTime()));
        } else {
            apBasic.setTotalTraffic(apBasic.getTotalTraffic() + upstream);
        }
    }

    /**
     * The stored total is overwritten, so calls with 100 and then 50 leave 50; the start time
     * stays from the first call.
     */
    public static void updateClientTraffic(String clientMac, long upstream) {
        BasicStat clientBasic = clientTraffic.get(clientMac);
        if (null == clientBasic) {
            clientTraffic.put(clientMac, new BasicStat(upstream,TimeUtils.currentTime()));
        } else {
            clientBasic.setTotalTraffic(upstream);
        }
    }

}
