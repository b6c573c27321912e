/*
 * A MongoDB document of the cloudDeviceInfo collection with a device id string, two boolean flags
 * and a host string. Spring Data maps each field by its name, so renaming a field changes the
 * stored key, and documents saved earlier no longer fill it.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * How this controller is known to the cloud service: its device id and whether cloud access is
 * enabled.
 */
@Document(collection = "cloudDeviceInfo")
public class CloudDeviceInfo {

    @Id
    private String id;
    private String deviceId;
    /**
     * Primitive booleans: a new object starts with both false, and a stored document lacking
     * either key reads back as false, never null.
     */
    private boolean rowDeviceId;
    private boolean cloudAccessEnable;
    private String validateHost;

    public CloudDeviceInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isRowDeviceId() {
        return rowDeviceId;
    }

    public void setRowDeviceId(boolean rowDeviceId) {
        this.rowDeviceId = rowDeviceId;
    }

    public boolean isCloudAccessEnable() {
        return cloudAccessEnable;
    }

    public void setCloudAccessEnable(boolean cloudAccessEnable) {
        this.cloudAccessEnable = cloudAccessEnable;
    }

    public String getValidateHost() {
        // Null until set; nothing here checks the host's form.
        return validateHost;
    }

    public void setValidateHost(String validateHost) {
        this.validateHost = validateHost;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
