/*
 * A MongoDB document of the csSetting collection holding two strings beside its id, read and
 * written only through plain getters and setters.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Settings of the controller itself: its name and the host name it is reached at.
 */
@Document(collection = "csSetting")
public class CSSetting {

    /**
     * Maps to the document's _id; when left null on a String field, Spring Data MongoDB generates
     * one on insert.
     */
    @Id
    private String id;
    private String controllerName;
    private String hostname;

    public CSSetting() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public String toString() {
        // Lists every field by reflection, so a field added later appears in the text with no
        // change here.
        return ToStringBuilder.reflectionToString(this);
    }
}
