package com.elranex.eap.start.search.domain;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * What a running controller sends back to a searching one: remoteIp and connectPort are where the
 * answer goes (the searcher's address and its TCP search port); result, type and the two web
 * ports are the content of the answer.
 */
public class EapControllerDiscoveryResponse {
    /**
     * SearchResponder connects to remoteIp and connectPort, so these two must be set before it is
     * built.
     */
    private String remoteIp;
    private int connectPort;
    private boolean result;
    /**
     * type is an Integer and stays null until set, while the other fields default to 0 or false.
     */
    private Integer type;
    private int controllerPort;
    private int controllerPortHttps;

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getConnectPort() {
        return connectPort;
    }

    public void setConnectPort(int connectPort) {
        this.connectPort = connectPort;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public void setControllerPort(int controllerPort) {
        this.controllerPort = controllerPort;
    }

    public int getControllerPortHttps() {
        return controllerPortHttps;
    }

    public void setControllerPortHttps(int controllerPortHttps) {
        this.controllerPortHttps = controllerPortHttps;
    }

    @Override
    public String toString() {
        // Lists every field, including the searcher's address and port.
        return ToStringBuilder.reflectionToString(this);
    }
}
