package com.elranex.eap.domain.message;

/**
 * Adopt credentials of one device, carried as the content of an EVENT_ADOPT event; DeviceContext
 * copies the user name and password onto the device before it is adopted.
 */
public class Authentication {

    /**
     * mac and ip have no getters. Within this class they are read only by toString.
     */
    private String mac;

    private String ip;

    private String userName;

    private String password;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIp(String ip) {
        this.ip = ip;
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

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "Authentication [mac=" + mac + ", ip=" + ip + ", userName=" + userName + "]";
    }
}
