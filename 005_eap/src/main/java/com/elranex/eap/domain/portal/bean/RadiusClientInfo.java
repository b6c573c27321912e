/*
 * Holds one client's RADIUS session state: whether accounting is on, the session id, username and
 * framed IP, idle and interim intervals, start, interim and stop timestamps, retry count, rate
 * limits, expiry and termination cause. The accounting phase is kept as the int code of the nested
 * AccountingPhase enum rather than the enum itself. AccountingPhase.valueOf(int) turns a code back
 * into a phase and gives IDLE for any unknown code. Getters and setters store and return values as
 * given, with no checks. toString prints every field under the label "RadiusAccountingInfo".
 */
package com.elranex.eap.domain.portal.bean;

import com.elranex.eap.domain.eap.bean.ClientRateLimitSetting;

public class RadiusClientInfo {
    private Boolean acctEnable = false;
    private String acctSessionId;
    private String username;
    private String framedIp;
    private Long idleTimeout = 0L;
    private Long acctInterimInterval = 0L;
    private Long startTime = 0L;
    private Long interimUpdateLastTime = 0L;
    /**
     * usedGuestLastUpTime, downLimit, upLimit, expiredTime and acctTerminateCause start as null,
     * unlike the zeroed Long fields around them, so unboxing their getter results before they are
     * set throws NullPointerException.
     */
    private Long usedGuestLastUpTime;
    private Long stopTime = 0L;
    /**
     * Holds the int code, not the enum, and starts at IDLE's code 0; convert it with
     * AccountingPhase.valueOf(int) before switching on the phase.
     */
    private Integer acctPhase = AccountingPhase.IDLE.getPhase();
    /**
     * Starts at 0; nothing in this class bounds or resets it.
     */
    private Integer retry = 0;
    //用于用户频控
    private ClientRateLimitSetting clientRateLimitSetting;
    private Long downLimit;
    private Long upLimit;

    private Long expiredTime;

    private Integer acctTerminateCause;

    public Boolean getAcctEnable() {
        return acctEnable;
    }

    public void setAcctEnable(Boolean acctEnable) {
        this.acctEnable = acctEnable;
    }

    public String getAcctSessionId() {
        return acctSessionId;
    }

    public void setAcctSessionId(String acctSessionId) {
        this.acctSessionId = acctSessionId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFramedIp() {
        return framedIp;
    }

    public void setFramedIp(String framedIp) {
        this.framedIp = framedIp;
    }

    public Long getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public Long getAcctInterimInterval() {
        return acctInterimInterval;
    }

    public void setAcctInterimInterval(Long acctInterimInterval) {
        this.acctInterimInterval = acctInterimInterval;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getInterimUpdateLastTime() {
        return interimUpdateLastTime;
    }

    public void setInterimUpdateLastTime(Long interimUpdateLastTime) {
        this.interimUpdateLastTime = interimUpdateLastTime;
    }

    public Long getUsedGuestLastUpTime() {
        return usedGuestLastUpTime;
    }

    public void setUsedGuestLastUpTime(Long usedGuestLastUpTime) {
        this.usedGuestLastUpTime = usedGuestLastUpTime;
    }

    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    public Integer getAcctPhase() {
        return acctPhase;
    }

    public void setAcctPhase(Integer acctPhase) {
        this.acctPhase = acctPhase;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }

    public ClientRateLimitSetting getClientRateLimitSetting() {
        return this.clientRateLimitSetting;
    }

    public void setClientRateLimitSetting(final ClientRateLimitSetting clientRateLimitSetting) {
        this.clientRateLimitSetting = clientRateLimitSetting;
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

    public Long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public Integer getAcctTerminateCause() {
        return acctTerminateCause;
    }

    public void setAcctTerminateCause(Integer acctTerminateCause) {
        this.acctTerminateCause = acctTerminateCause;
    }

    @Override
    public String toString() {
        // The label is "RadiusAccountingInfo", not the class name, so search logs for that string.
        return "RadiusAccountingInfo{" +
                "acctEnable=" + acctEnable +
                ", acctSessionId=" + acctSessionId +
                ", username=" + username +
                ", framedIp=" + framedIp +
                ", idleTimeout=" + idleTimeout +
                ", acctInterimInterval=" + acctInterimInterval +
                ", startTime=" + startTime +
                ", interimUpdateLastTime=" + interimUpdateLastTime +
                ", usedGuestLastUpTime=" + usedGuestLastUpTime +
                ", stopTime=" + stopTime +
                ", acctPhase=" + acctPhase +
                ", retry=" + retry +
                ", clientRateLimitSetting=" + clientRateLimitSetting +
                ", downLimit=" + downLimit +
                ", upLimit=" + upLimit +
                ", expiredTime=" + expiredTime +
                ", acctTerminateCause=" + acctTerminateCause +
                '}';
    }

    /**
     * Each phase carries a fixed code from 0 to 3, and acctPhase stores that code rather than the
     * ordinal. Reordering the constants keeps stored codes valid, but changing a number changes
     * what existing acctPhase values mean.
     */
    public enum AccountingPhase {
        IDLE(0),
        START(1),
        INTERIM_UPDATE(2),
        STOP(3);

        AccountingPhase(int phase) {
            this.phase = phase;
        }

        public int getPhase() {
            return phase;
        }

        /**
         * Overloads the compiler-generated valueOf(String) and scans all four constants. An
         * unmatched code such as 7 returns IDLE instead of throwing, so a bad value reads as an
         * idle session.
         */
        public static AccountingPhase valueOf(int phaseVal) {
            for (AccountingPhase phase : AccountingPhase.values()) {
                if (phase.getPhase() == phaseVal) {
                    return phase;
                }
            }
            return IDLE;
        }

        /**
         * Declared after the constructor that assigns it, which Java allows for instance fields.
         */
        private int phase;

    }
}
