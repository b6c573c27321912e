/*
 * Traffic and client totals for one SSID. totalTraffic is derived as download plus upload only by
 * the four-argument constructor.
 */
package com.elranex.eap.domain.eap.bean;

/**
 * This class is used for ssid total stat.
 *
 */
public class SsidTotalStat {
    private String ssid;
    private long totalDownload;
    private long totalUpload;
    /**
     * Stored, not computed on read: setTotalDownload and setTotalUpload do not update it, and
     * setTotalTraffic can set it to any value.
     */
    private long totalTraffic;
    private long totalClient;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public long getTotalTraffic() {
        return totalTraffic;
    }

    public void setTotalTraffic(long totalTraffic) {
        this.totalTraffic = totalTraffic;
    }

    public long getTotalClient() {
        return totalClient;
    }

    public void setTotalClient(long totalClient) {
        this.totalClient = totalClient;
    }

    public long getTotalDownload() {
        return totalDownload;
    }

    public void setTotalDownload(long totalDownload) {
        this.totalDownload = totalDownload;
    }

    public long getTotalUpload() {
        return totalUpload;
    }

    public void setTotalUpload(long totalUpload) {
        this.totalUpload = totalUpload;
    }

    /**
     * Leaves all totals at 0 and ssid null.
     */
    public SsidTotalStat() {
        
    }

    @Override
    public String toString() {
        return "SsidTotalStat [ssid=" + ssid + ", totalDownload=" + totalDownload + ", totalUpload=" + totalUpload
                + ", totalTraffic=" + totalTraffic + ", totalClient=" + totalClient + "]";
    }

    /**
     * totalTraffic is the sum; for example, download 300 and upload 200 give 500. A sum beyond
     * Long.MAX_VALUE wraps to a negative value.
     */
    public SsidTotalStat(String ssid, long totalDownload, long totalUpload, long totalClient) {
        this.ssid = ssid;
        this.totalClient = totalClient;
        this.totalDownload = totalDownload;
        this.totalUpload = totalUpload;
        this.totalTraffic = totalDownload + totalUpload;
    }
}
