/*
 * Carries the controller host name together with the mail-sending settings as one mutable bean.
 * Each property is read and written through its own getter and setter with no checks or
 * conversions. Any range check on port, or rule linking the flags to the server fields, is left to
 * whoever fills the bean.
 */
package com.elranex.eap.web.user.pageinfo;

/**
 * Controller host name and mail server settings shown together on the controller settings page.
 */
public class CsSettingEntry {

    private String hostName;
    /**
     * The three flags are primitives and start false, so a flag that was never set reads the same
     * as one turned off.
     */
    private boolean smtpEnable;
    private String smtpServer;
    /**
     * A primitive int, so a bean whose port was never set reports 0 rather than an absent value.
     */
    private int port;
    private boolean sslEnable;
    private boolean authEnable;
    private String senderName;
    /**
     * userName and password sit beside authEnable, but the bean keeps whatever they were set to
     * regardless of that flag.
     */
    private String userName;
    private String password;
    private String senderAddress;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isSmtpEnable() {
        return smtpEnable;
    }

    public void setSmtpEnable(boolean smtpEnable) {
        this.smtpEnable = smtpEnable;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSslEnable() {
        return sslEnable;
    }

    public void setSslEnable(boolean sslEnable) {
        this.sslEnable = sslEnable;
    }

    public boolean isAuthEnable() {
        return authEnable;
    }

    public void setAuthEnable(boolean authEnable) {
        this.authEnable = authEnable;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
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

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }
}
