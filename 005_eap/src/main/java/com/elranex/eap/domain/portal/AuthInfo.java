/*
 * Carries one portal authentication as a plain mutable bean: the identifiers of the client, access
 * point, SSID and radio, the chosen auth type, the credentials for each login method, and RADIUS
 * session limits. The credentials are a simple password, a username and password, a voucher code,
 * or an SMS code with a phone number. No member validates, converts or derives anything. Every
 * field starts null except radiusAccountingEnable, which starts false, and toString hides the two
 * password fields.
 */
package com.elranex.eap.domain.portal;

public class AuthInfo {

    /**
     * None of the setters check their argument, so a null or empty string is stored exactly as
     * given and every reader must handle it.
     */
    private String cid;
    private String ap;
    private String ssid;
    private Integer rId;

    private Long t;

    /**
     * authType is a bare Integer and nothing here maps its values to a login method, so the code
     * that writes it and the code that reads it must agree on the numbers.
     */
    private Integer authType;

    private String simplePassword;
    private String username;
    private String password;

    // voucher
    private String voucherCode;

    //sms
    private String smsCode;
    private String phoneNumber;

    private String cip;

    //radius
    private String acctSessionId;
    /**
     * These RADIUS limits are boxed Longs, so null means no value was supplied and stays distinct
     * from an explicit 0.
     */
    private Long idleTimeout;
    private Long interimInterval;
    private Long bandwidthMaxDown;
    private Long bandwidthMaxUp;
    /**
     * Starts as false so a new instance reports accounting as off rather than null; passing null
     * to the setter brings the null back.
     */
    private Boolean radiusAccountingEnable = false;

    /**
     * downLimit and upLimit are separate from bandwidthMaxDown and bandwidthMaxUp; nothing in this
     * class copies or compares one pair against the other.
     */
    private Long downLimit;
    private Long upLimit;

    public Long getT() {
        return t;
    }

    public void setT(Long t) {
        this.t = t;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getAp() {
        return ap;
    }

    public Integer getAuthType() {
        return authType;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * The lowercase r in getrId and setrId follows the field name rId; tools that work from bean
     * accessors take the property name from these methods, so renaming them changes that name.
     */
    public Integer getrId() {
        return rId;
    }

    public void setrId(Integer rId) {
        this.rId = rId;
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

    public String getCip() {
        return cip;
    }

    public void setCip(String cip) {
        this.cip = cip;
    }

    public String getAcctSessionId() {
        return acctSessionId;
    }

    public void setAcctSessionId(String acctSessionId) {
        this.acctSessionId = acctSessionId;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Long getInterimInterval() {
        return interimInterval;
    }

    public void setInterimInterval(Long interimInterval) {
        this.interimInterval = interimInterval;
    }

    public Long getBandwidthMaxDown() {
        return bandwidthMaxDown;
    }

    public void setBandwidthMaxDown(Long bandwidthMaxDown) {
        this.bandwidthMaxDown = bandwidthMaxDown;
    }

    public Long getBandwidthMaxUp() {
        return bandwidthMaxUp;
    }

    public void setBandwidthMaxUp(Long bandwidthMaxUp) {
        this.bandwidthMaxUp = bandwidthMaxUp;
    }

    public Boolean getRadiusAccountingEnable() {
        return radiusAccountingEnable;
    }

    public void setRadiusAccountingEnable(Boolean radiusAccountingEnable) {
        this.radiusAccountingEnable = radiusAccountingEnable;
    }

    public Long getDownLimit() {
        return downLimit;
    }

    public void setDownLimit(Long downLimit) {
        this.downLimit = downLimit;
    }

    public Long getUpLimit() {
        return upLimit;
    }

    public void setUpLimit(Long upLimit) {
        this.upLimit = upLimit;
    }

    @Override
    public String toString() {
        // Both password fields always print as ***, even when null, so logging this object keeps
        // them out of the log; smsCode and phoneNumber are not printed at all. The RADIUS values
        // are wrapped in quotes while downLimit and upLimit are not, so a null prints as 'null' in
        // the first group and as null in the second.
        return "AuthInfo{" +
                "cid='" + cid + '\'' +
                ", ap='" + ap + '\'' +
                ", ssid='" + ssid + '\'' +
                ", rId=" + rId +
                ", t=" + t +
                ", authType=" + authType +
                ", simplePassword='***'" +
                ", username='" + username + '\'' +
                ", password='***'" +
                ", voucherCode='" + voucherCode + '\'' +
                ", cip='" + cip + '\'' +
                ", acctSessionId='" + acctSessionId + '\'' +
                ", idleTimeout='" + idleTimeout + '\'' +
                ", interimInterval='" + interimInterval + '\'' +
                ", bandwidthMaxDown='" + bandwidthMaxDown + '\'' +
                ", bandwidthMaxUp='" + bandwidthMaxUp + '\'' +
                ", radiusAccountingEnable='" + radiusAccountingEnable + '\'' +
                ", downLimit=" + downLimit +
                ", upLimit=" + upLimit +
                '}';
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
