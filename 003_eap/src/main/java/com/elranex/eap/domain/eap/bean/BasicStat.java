/*
 * Pairs a total traffic count with a time value as one sample. Both are primitive longs, so the
 * no-argument constructor leaves them at 0.
 */
package com.elranex.eap.domain.eap.bean;

/**
 * This class is used for basic stat.
 */
public class BasicStat {
    //总流量
    private long totalTraffic;
    private long time;

    public long getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public BasicStat() {
    }

    /**
     * Argument order is traffic first, then time.
     */
    public BasicStat(long totalTraffic, long time) {
        this.time = time;
        this.totalTraffic = totalTraffic;
    }
}
