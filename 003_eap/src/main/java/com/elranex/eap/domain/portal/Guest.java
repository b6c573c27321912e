/*
 * Persists one guest record as a Spring Data MongoDB document: the client and access-point MACs,
 * the SSID, radio and WLAN it used, the start and end values, traffic counters, status, and links
 * to a voucher, a local user or an SMS token. The voucher, local user and SMS token are stored as
 * database references, while voucherCode, localUserId and phoneNumber are kept as plain values
 * beside them. A compound index and several single-field indexes support lookups by client, SSID,
 * site and traffic totals.
 */
package com.elranex.eap.domain.portal;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.sms.SmsToken;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * All five keys are ascending, so a query filtering on clientMac, or on clientMac plus the
 * following keys in this order, can use the index.
 */
@Document
@CompoundIndexes(
        @CompoundIndex(def = "{'clientMac':1,'ssidId':1,'isValid':1,'ssidName':1,'apMac':1}")
)
public class Guest {

    /**
     * Maps to the MongoDB _id; Spring Data generates one on save when it is null.
     */
    @Id
    private String id;

    @Indexed
    private String clientMac;

    private String apMac;

    private Integer ssidId;

    private Integer radioId;

    @Indexed
    private String ssidName;

    private Long start;

    private Long end;

    private Integer authType;

    /**
     * The counters start at 0L, so a newly saved record stores zeros rather than nulls.
     */
    private Long download = 0L;

    /**
     * Indexed so that sorting or range queries on the totals need not scan the collection.
     */
    @Indexed
    private Long downloadTotal = 0L;

    private Long upload = 0L;

    @Indexed
    private Long uploadTotal = 0L;
    private Long duration = 0L;

    private String status;

    private String voucherCode;

    /**
     * Stored as a reference to a separate document, not embedded. The referenced object needs its
     * own id, because Spring Data does not save it in cascade.
     */
    @DBRef
    private Voucher voucher;

    private String localUserId;

    @DBRef
    private LocalUser localUser;

    private String phoneNumber;

    @DBRef
    private SmsToken smsToken;

    /**
     * A Boolean, so it can be null. A null value is still one of the keys in the compound index.
     */
    private Boolean isValid;

    @Indexed
    private String site;


    private String wlanId;

    private String wlanName;

    public String getWlanName() {
        return wlanName;
    }

    public void setWlanName(String wlanName) {
        this.wlanName = wlanName;
    }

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

    public Long getDownloadTotal() {
        return downloadTotal;
    }

    public void setDownloadTotal(Long downloadTotal) {
        this.downloadTotal = downloadTotal;
    }

    public Long getUploadTotal() {
        return uploadTotal;
    }

    public void setUploadTotal(Long uploadTotal) {
        this.uploadTotal = uploadTotal;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }

    public LocalUser getLocalUser() {
        return localUser;
    }

    public void setLocalUser(LocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * Spring Data reads and writes the field directly, so the stored key is isValid whatever this
     * getter is called.
     */
    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * Leaves out phoneNumber, smsToken and wlanName. It prints voucher and localUser through their
     * own toString.
     */
    @Override
    public String toString() {
        return "Guest{" +
                "radioId=" + radioId +
                ", id='" + id + '\'' +
                ", clientMac='" + clientMac + '\'' +
                ", apMac='" + apMac + '\'' +
                ", ssidId=" + ssidId +
                ", ssidName='" + ssidName + '\'' +
                ", start=" + start +
                ", end=" + end +
                ", authType=" + authType +
                ", download=" + download +
                ", downloadTotal=" + downloadTotal +
                ", upload=" + upload +
                ", uploadTotal=" + uploadTotal +
                ", duration=" + duration +
                ", status='" + status + '\'' +
                ", voucherCode='" + voucherCode + '\'' +
                ", voucher=" + voucher +
                ", isValid=" + isValid +
                ", site='" + site + '\'' +
                ", wlanId='" + wlanId + '\'' +
                ", localUserId='" + localUserId + '\'' +
                ", localUser=" + localUser +
                '}';
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public SmsToken getSmsToken() {
        return smsToken;
    }

    public void setSmsToken(SmsToken smsToken) {
        this.smsToken = smsToken;
    }
}
