/*
 * Carries the values of one settings form as boxed properties, with no checks and no conversions.
 * The fields are flags, free text and whole numbers. Because every field is an object type, any of
 * them can be null when a form or response leaves it out.
 */
package com.elranex.eap.web.monitor.globalsetting.pageinfo;

public class LogSettingInfo {

    /**
     * The four flags are Boolean rather than boolean, so each has three states. A test such as if
     * (flag) unboxes the value and throws a NullPointerException when it is null.
     */
    private Boolean autoMailEnable;
    private String fromAddress;
    private String toAddress;
    private Boolean authEnable;
    private String server;
    private Integer port;
    private String userName;
    private String password;
    /**
     * timeMode is free text. This class neither limits it to a set of values nor ties it to the
     * hour, minute or period fields.
     */
    private String timeMode;
    /**
     * Hour and minute are separate Integer fields, and each is null when absent. No range such as
     * 0 to 23 or 0 to 59 is applied here.
     */
    private Integer fixationTimeH;
    private Integer fixationTimeM;
    private Integer periodTime;
    private Boolean serverEnable;
    /**
     * logServerIp is held as text, not as a parsed address. logServerPort is a boxed Integer, so a
     * missing port reads null rather than 0.
     */
    private String logServerIp;
    private Integer logServerPort;
    private Boolean nvramEnable;

    public Boolean getAutoMailEnable() {
        return autoMailEnable;
    }

    public void setAutoMailEnable(Boolean autoMailEnable) {
        this.autoMailEnable = autoMailEnable;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public Boolean getAuthEnable() {
        return authEnable;
    }

    public void setAuthEnable(Boolean authEnable) {
        this.authEnable = authEnable;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTimeMode() {
        return timeMode;
    }

    public void setTimeMode(String timeMode) {
        this.timeMode = timeMode;
    }

    public Integer getFixationTimeH() {
        return fixationTimeH;
    }

    public void setFixationTimeH(Integer fixationTimeH) {
        this.fixationTimeH = fixationTimeH;
    }

    public Integer getFixationTimeM() {
        return fixationTimeM;
    }

    public void setFixationTimeM(Integer fixationTimeM) {
        this.fixationTimeM = fixationTimeM;
    }

    public Integer getPeriodTime() {
        return periodTime;
    }

    public void setPeriodTime(Integer periodTime) {
        this.periodTime = periodTime;
    }

    public Boolean getServerEnable() {
        return serverEnable;
    }

    public void setServerEnable(Boolean serverEnable) {
        this.serverEnable = serverEnable;
    }

    public String getLogServerIp() {
        return logServerIp;
    }

    public void setLogServerIp(String logServerIp) {
        this.logServerIp = logServerIp;
    }

    public Integer getLogServerPort() {
        return logServerPort;
    }

    public void setLogServerPort(Integer logServerPort) {
        this.logServerPort = logServerPort;
    }

    public Boolean getNvramEnable() {
        return nvramEnable;
    }

    public void setNvramEnable(Boolean nvramEnable) {
        this.nvramEnable = nvramEnable;
    }
}
