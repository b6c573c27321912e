/*
 * Holds every credential field the portal form can send, side by side in one instance. The fields
 * of every auth type live together, so those the chosen type does not use stay null. No checks are
 * applied.
 */
package com.elranex.eap.web.portal.pageinfo;

/**
 * Credentials a guest enters on the portal page; which fields are used depends on authType.
 */
public class PortalEntry {

    /**
     * authType is a boxed Integer and reads null when the form omits it. A switch on a null
     * Integer throws NullPointerException, so code that switches on it must test for null first.
     */
    private Integer authType;
    private String simplePassword;
    private String username;
    private String password;
    private String voucherCode;
    /**
     * smsCode and phoneNumber are separate Strings, and nothing in this class ties a code to a
     * number.
     */
    private String smsCode;
    private String phoneNumber;

    public Integer getAuthType() {
        return authType;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public String getSimplePassword() {
        return simplePassword;
    }

    public void setSimplePassword(String simplePassword) {
        this.simplePassword = simplePassword;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
