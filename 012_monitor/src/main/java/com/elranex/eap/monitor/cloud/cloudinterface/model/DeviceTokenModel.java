package com.elranex.eap.monitor.cloud.cloudinterface.model;

/**
 * A device token the cloud grants for one of its services, with that service's URL.
 * expiresIn is the absolute time in milliseconds at which the token runs out.
 */
public class DeviceTokenModel {

    private String deviceToken;
    /**
     * Compare it with System.currentTimeMillis(); do not add it to the current time. It is 0 until
     * set.
     */
    private long expiresIn;
    private String serviceUrl;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}
