/*
 * Holds the values of one voucher batch form as plain properties with no checks and no derived
 * values. Every setter stores its argument unchanged, and every getter returns the stored field.
 */
package com.elranex.eap.web.hotspot.pageinfo;

/**
 * The form that creates a batch of vouchers: amount is how many, the rest is copied into each.
 */
public class VoucherEntry {

    private String note;
    private Integer type;
    private Integer quota;
    private Integer duration;
    /**
     * These three flags are primitives, so a flag that was never set reads false. The boxed
     * numbers differ: they read null.
     */
    private boolean upLimitEnable;
    private boolean downLimitEnable;
    private boolean byteQuotaEnable;
    /**
     * The rates are boxed Long and the quota is a boxed Integer, so each can be null when unset.
     * Code that unboxes them must test for null first.
     */
    private Long upLimitRate;
    private Long downLimitRate;
    private Integer byteQuota;
    /**
     * codeLength and amount are primitive int, so an unset value reads as 0 rather than null.
     * Nothing here refuses zero or negative values.
     */
    private int codeLength;
    private int amount;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getQuota() {
        return quota;
    }

    public void setQuota(Integer quota) {
        this.quota = quota;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * The getter is named get rather than is. Bean introspection accepts either form for a
     * primitive boolean, so the property name stays upLimitEnable.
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

    public Long getUpLimitRate() {
        return upLimitRate;
    }

    public void setUpLimitRate(Long upLimitRate) {
        this.upLimitRate = upLimitRate;
    }

    public Long getDownLimitRate() {
        return downLimitRate;
    }

    public void setDownLimitRate(Long downLimitRate) {
        this.downLimitRate = downLimitRate;
    }

    public Integer getByteQuota() {
        return byteQuota;
    }

    public void setByteQuota(Integer byteQuota) {
        this.byteQuota = byteQuota;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
