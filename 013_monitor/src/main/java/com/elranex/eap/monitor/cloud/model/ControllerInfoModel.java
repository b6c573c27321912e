/*
 * Plain data holder for controller details: each of its six fields has a getter and a setter with
 * no checks, so nulls and any int value are stored as given.
 */
package com.elranex.eap.monitor.cloud.model;

/**
 * What getControllerInfo reports about this controller. type is 0 for a software controller and
 * 1 for a hardware one.
 */
public class ControllerInfoModel {

    private String id;
    private String name;
    private int type;
    private String model;
    private String version;
    private boolean isConfigured;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The getter is named getIsConfigured, not isConfigured, so bean introspection reads the
     * property as isConfigured rather than configured.
     */
    public boolean getIsConfigured() {
        return isConfigured;
    }

    public void setIsConfigured(boolean isConfigured) {
        this.isConfigured = isConfigured;
    }
}
