/*
 * Stores one voucher of a site as a mutable MongoDB document and JSON bean, with no logic of its
 * own. Limits are kept as enable flags beside their values, and usage as counters and times. The
 * class enforces no relation between a flag and its value, and it does not compare used with
 * quota.
 */
package com.elranex.eap.domain.hotspot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A hotspot voucher code: how often and how long it may be used, and its rate and byte limits.
 * Stored in the "voucher" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "voucher")
public class Voucher {
    private String site;
    /**
     * Each limit has a primitive enable flag, false when absent and separate from its value, so a
     * value may be stored while its flag is off.
     */
    private boolean upLimitEnable;
    private boolean downLimitEnable;
    private boolean byteQuotaEnable;
    /**
     * The rate limits are Long and may be null; unboxing one that is unset throws
     * NullPointerException.
     */
    private Long upLimit;
    private Long downLimit;
    /**
     * An Integer, not a Long like the rate limits, so it holds at most 2,147,483,647 in whatever
     * unit the quota uses.
     */
    private Integer byteQuota;
    private boolean byteQuotaleft;
    /**
     * endTime is a Long that may be null, while startTime below is a primitive long that reads 0
     * when never set.
     */
    private Long endTime;
    /**
     * used and quota are both nullable Integers; the class neither counts uses nor stops at the
     * quota.
     */
    private Integer used;
    private Integer quota;
    private long startTime;
    private Integer duration;
    /**
     * A stored flag, not computed from times or counts, so it stays as last set even after endTime
     * passes.
     */
    private boolean valid;
    private Integer type;
    private String code;
    private String note;
    private String adminName;
    /**
     * A primitive int, 0 when absent; nothing checks that it matches the length of code.
     */
    private int codeLength;
    private String codeAlias;
    private long createdTime;
    @Id
    private String id;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * The boolean accessors use the get prefix, except isValid; Jackson accepts both forms, so the
     * JSON property names are the field names.
     */
    public boolean getUpLimitEnable() {
        return upLimitEnable;
    }

    public void setUpLimitEnable(boolean upLimitEnable) {
        this.upLimitEnable = upLimitEnable;
    }

    public boolean getDownLimitEnable() {
        return downLimitEnable;
    }

    public void setDownLimitEnable(boolean downLimitEnable) {
        this.downLimitEnable = downLimitEnable;
    }

    public boolean getByteQuotaEnable() {
        return byteQuotaEnable;
    }

    public void setByteQuotaEnable(boolean byteQuotaEnable) {
        this.byteQuotaEnable = byteQuotaEnable;
    }

    public Long getUpLimit() {
        return upLimit;
    }

    public void setUpLimit(Long upLimit) {
        this.upLimit = upLimit;
    }

    public Long getDownLimit() {
        return downLimit;
    }

    public void setDownLimit(Long downLimit) {
        this.downLimit = downLimit;
    }

    public Integer getByteQuota() {
        return byteQuota;
    }

    public void setByteQuota(Integer byteQuota) {
        this.byteQuota = byteQuota;
    }

    public boolean getByteQuotaleft() {
        return byteQuotaleft;
    }

    public void setByteQuotaleft(boolean byteQuotaleft) {
        this.byteQuotaleft = byteQuotaleft;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }

    public Integer getQuota() {
        return quota;
    }

    public void setQuota(Integer quota) {
        this.quota = quota;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    public String getCodeAlias() {
        return codeAlias;
    }

    public void setCodeAlias(String codeAlias) {
        this.codeAlias = codeAlias;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
