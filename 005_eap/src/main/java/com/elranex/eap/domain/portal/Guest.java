/*
 * Maps one guest session to a MongoDB document through Spring Data. It records which client and
 * access point on which SSID and radio, the start and end times, how the guest authenticated,
 * traffic and time counters, and references to the voucher, local user or SMS token used. The
 * class only holds state. Counters and lastUpTime start at 0L and isOverride at false, while
 * isValid, multiKickout and the time bounds start null. The compound indexes serve lookups by
 * client and SSID, by the embedded radiusClientInfo.acctEnable flag, and by validity with end
 * time.
 */
package com.elranex.eap.domain.portal;

import com.elranex.eap.domain.hotspot.LocalUser;
import com.elranex.eap.domain.hotspot.Voucher;
import com.elranex.eap.domain.portal.bean.RadiusClientInfo;
import com.elranex.eap.domain.sms.SmsToken;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * With no collection named, Spring Data stores these documents in a collection named after the
 * class with its first letter lowercased, so renaming the class moves where documents are read and
 * written.
 */
@Document
@CompoundIndexes(
        {
                // Field order in a compound index matters: a query on clientMac alone can use this
                // index, but one on apMac or ssidName alone cannot, because only leading fields
                // serve as a prefix.
                @CompoundIndex(def = "{'clientMac':1,'ssidId':1,'isValid':1,'ssidName':1,'apMac':1}"),
                @CompoundIndex(name = "radiusClientInfo_acctEnable", def = "{'radiusClientInfo.acctEnable':1}"),
                @CompoundIndex(def = "{'isValid':1,'end':1}")
        }
)
public class Guest {

    // A String id left null on save gets a generated ObjectId from Spring Data, held here as its
    // string form.
    @Id
    private String id;
    @Indexed
    private String clientMac;

    private String apMac;

    // Spring Data maps by field, so this is stored under the key isOverride even though its
    // accessors are named getOverride and setOverride.
    private Boolean isOverride = false;

    @Indexed
    private Integer ssidId;
    private Integer radioId;
    @Indexed
    private String ssidName;

    private Long start;
    private Long end;

    private Integer authType;

    // Each counter starts at 0L rather than null, so a Guest saved before any traffic update
    // stores zeros, and unboxing the getters does not throw.
    private Long download = 0L;
    // downloadTotal and uploadTotal carry their own indexes, unlike download and upload, so
    // filters and sorts on the totals do not scan the collection.
    @Indexed
    private Long downloadTotal = 0L;
    private Long upload = 0L;
    @Indexed
    private Long uploadTotal = 0L;
    private Long duration = 0L;

    private Long durationTotal = 0L;

    // These counters are still stored with every document even though their accessors are marked
    // deprecated.
    private Long downloadBeforeManaged = 0L;

    private Long uploadBeforeManaged = 0L;

    private Long durationBeforeManaged = 0L;


    private String status;

    private String voucherCode;
    // @DBRef stores only a reference to a separately saved Voucher, which must already have an id
    // when this Guest is saved. Reading the Guest loads the voucher with an extra query;
    // voucherCode above is a separate plain copy.
    @DBRef
    private Voucher voucher;

    private String localUserId;
    @DBRef
    private LocalUser localUser;

    private String phoneNumber;
    @DBRef
    private SmsToken smsToken;

    // isValid is a boxed Boolean with no default, and null fields are left out of the stored
    // document, so a query on isValid false does not match a Guest that never had it set.
    @Indexed
    private Boolean isValid;

    @Indexed
    private String site;

    private String wlanId;

    private String wlanName;

    // Starts at 0L, so a value of 0 means no up time was ever recorded.
    private Long lastUpTime = 0L;

    // Embedded as a subdocument rather than referenced, which is what allows the compound index on
    // radiusClientInfo.acctEnable to reach inside it.
    private RadiusClientInfo radiusClientInfo;

    // Left null by default, so readers must treat null separately from true and false.
    private Boolean multiKickout;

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

    public Boolean getOverride() {
        return isOverride;
    }

    public void setOverride(Boolean override) {
        isOverride = override;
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

    public Long getDurationTotal() {
        return durationTotal;
    }

    public void setDurationTotal(Long durationTotal) {
        this.durationTotal = durationTotal;
    }

    @Deprecated
    public Long getDownloadBeforeManaged() {
        return downloadBeforeManaged;
    }

    @Deprecated
    public void setDownloadBeforeManaged(Long downloadBeforeManaged) {
        this.downloadBeforeManaged = downloadBeforeManaged;
    }

    @Deprecated
    public Long getUploadBeforeManaged() {
        return uploadBeforeManaged;
    }

    @Deprecated
    public void setUploadBeforeManaged(Long uploadBeforeManaged) {
        this.uploadBeforeManaged = uploadBeforeManaged;
    }

    @Deprecated
    public Long getDurationBeforeManaged() {
        return durationBeforeManaged;
    }

    @Deprecated
    public void setDurationBeforeManaged(Long durationBeforeManaged) {
        this.durationBeforeManaged = durationBeforeManaged;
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

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean valid) {
        isValid = valid;
    }

    public Long getLastUpTime() {
        return lastUpTime;
    }

    public void setLastUpTime(Long lastUpTime) {
        this.lastUpTime = lastUpTime;
    }

    public RadiusClientInfo getRadiusClientInfo() {
        return radiusClientInfo;
    }

    public void setRadiusClientInfo(RadiusClientInfo radiusClientInfo) {
        this.radiusClientInfo = radiusClientInfo;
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

    public Boolean getMultiKickout() {
        return multiKickout;
    }

    public void setMultiKickout(Boolean multiKickout) {
        this.multiKickout = multiKickout;
    }

    @Override
    public String toString() {
        // Prints every field through reflection, including the phone number and the referenced
        // Voucher, LocalUser and SmsToken objects through their own toString.
        return ToStringBuilder.reflectionToString(this);
    }
}
