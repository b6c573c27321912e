/*
 * Holds portal request parameters in a mutable, package-private bean. It is filled either through
 * the all-arguments constructor or through the no-argument constructor followed by the setters.
 */
package com.elranex.eap.web.portal;

class PortalParamModel {

    private String cid;
    private String accessPoint;
    private String ssid;
    private Integer radioId;
    private Long timestamp;
    private String previewSite;
    private Integer error;
    private String url;
    private String site;

    /**
     * Leaves every field null, so values arrive only through the setters.
     */
    public PortalParamModel() {

    }

    public PortalParamModel(String cid, String accessPoint, String ssid, Integer radioId, Long timestamp, String previewSite, Integer error, String url, String site) {
        this.cid = cid;
        this.accessPoint = accessPoint;
        this.ssid = ssid;
        this.radioId = radioId;
        this.timestamp = timestamp;
        this.previewSite = previewSite;
        this.error = error;
        this.url = url;
        this.site = site;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * The JavaBeans property names follow the accessors, not the fields: accessPoint is exposed as
     * ap, radioId as rid, timestamp as t and url as u, and toString prints the same short keys.
     */
    public String getAp() {
        return accessPoint;
    }

    public void setAp(String accessPoint) {
        this.accessPoint = accessPoint;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public Integer getRid() {
        return radioId;
    }

    public void setRid(Integer radioId) {
        this.radioId = radioId;
    }

    public Long getT() {
        return timestamp;
    }

    public void setT(Long timeStamp) {
        this.timestamp = timeStamp;
    }

    public String getPreviewSite() {
        return previewSite;
    }

    public void setPreviewSite(String previewSite) {
        this.previewSite = previewSite;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public String getU() {
        return url;
    }

    public void setU(String url) {
        this.url = url;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * String fields are quoted and numeric ones are not. A null field still prints, for example as
     * rid=null or as ssid='null'.
     */
    @Override
    public String toString() {
        return "PortalParamModel{" +
                "cid='" + cid + '\'' +
                ", ap='" + accessPoint + '\'' +
                ", ssid='" + ssid + '\'' +
                ", rid=" + radioId +
                ", t=" + timestamp +
                ", previewSite='" + previewSite + '\'' +
                ", error=" + error +
                ", u='" + url + '\'' +
                ", site='" + site + '\'' +
                '}';
    }
}
