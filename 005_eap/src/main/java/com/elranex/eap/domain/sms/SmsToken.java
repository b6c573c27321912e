package com.elranex.eap.domain.sms;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The SMS authentication state of one phone number on one site's SSID: the last code sent and
 * when (seconds), how many users the code admits and how many used it, and the authorisation
 * duration (seconds). Guests refer to it by DBRef.
 */
@Document(collection = "smsToken")
public class SmsToken {
    /**
     * Spring Data MongoDB assigns the id on first save if it is still null.
     */
    @Id
    private String id;
    private String phoneNumber;
    private String site;
    private Integer ssidId;
    /**
     * Held as text, so a code such as 012345 keeps its leading zero.
     */
    private String authCode;
    private Long codeSendTime;
    /**
     * maxUser and used are boxed. A document without them loads as null here, so comparing used
     * with maxUser needs a null check.
     */
    private Integer maxUser;
    private Integer used;
    private Long duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Integer getSsidId() {
        return ssidId;
    }

    public void setSsidId(Integer ssidId) {
        this.ssidId = ssidId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Long getCodeSendTime() {
        return codeSendTime;
    }

    public void setCodeSendTime(Long codeSendTime) {
        this.codeSendTime = codeSendTime;
    }

    public Integer getMaxUser() {
        return maxUser;
    }

    public void setMaxUser(Integer maxUser) {
        this.maxUser = maxUser;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
