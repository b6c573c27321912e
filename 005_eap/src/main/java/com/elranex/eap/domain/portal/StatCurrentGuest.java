/*
 * Holds a flat copy of a guest session in the MongoDB collection statCurrentGuest. It stores the
 * client, access point, SSID and radio, start and end, auth type, download, upload and duration,
 * and the voucher code, local user id or phone number used. Unlike Guest it has no references,
 * embedded objects or default values, so every field, counters included, starts null. Apart from
 * the id, only site is indexed, so lookups on any other field scan the collection.
 */
package com.elranex.eap.domain.portal;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is given explicitly, so renaming this class keeps reading and writing the
 * same collection.
 */
@Document(collection = "statCurrentGuest")
public class StatCurrentGuest {

    @Id
    private String id;

    private String clientMac;

    private String apMac;
    private Integer ssidId;
    private Integer radioId;
    private String ssidName;

    private Long start;
    private Long end;

    private Integer authType;

    /**
     * These boxed counters have no defaults, so code summing or comparing them must check for null
     * before unboxing.
     */
    private Long download;
    private Long upload;
    private Long duration;

    private String voucherCode;

    private String localUserId;
    private String phoneNumber;

    private String guestid;

    @Indexed
    private String site;

    private String wlanId;

    public String getWlanId() {
        return wlanId;
    }

    public void setWlanId(String wlanId) {
        this.wlanId = wlanId;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    @Override
    public String toString() {
        // phoneNumber, site and wlanId are not printed, and values are not quoted, so a null field
        // and the text "null" look the same in the output.
        return "StatCurrentGuest{" +
                "id=" + id +
                ", clientMac=" + clientMac +
                ", apMac=" + apMac +
                ", ssidId=" + ssidId +
                ", ssidName=" + ssidName +
                ", radioId=" + radioId +
                ", start=" + start +
                ", end=" + end +
                ", authType=" + authType +
                ", download=" + download +
                ", upload=" + upload +
                ", duration=" + duration +
                ", voucherCode=" + voucherCode +
                ", localUserId=" + localUserId +
                ", guestid=" + guestid +
                '}';
    }

    public String getGuestid() {
        return guestid;
    }

    public void setGuestid(String guestid) {
        this.guestid = guestid;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClientMac() {
        return clientMac;
    }

    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public Integer getSsidId() {
        return ssidId;
    }

    public void setSsidId(Integer ssidId) {
        this.ssidId = ssidId;
    }

    public Integer getRadioId() {
        return radioId;
    }

    public void setRadioId(Integer radioId) {
        this.radioId = radioId;
    }

    public String getSsidName() {
        return ssidName;
    }

    public void setSsidName(String ssidName) {
        this.ssidName = ssidName;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public Integer getAuthType() {
        return authType;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public Long getDownload() {
        return download;
    }

    public void setDownload(Long download) {
        this.download = download;
    }

    public Long getUpload() {
        return upload;
    }

    public void setUpload(Long upload) {
        this.upload = upload;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
