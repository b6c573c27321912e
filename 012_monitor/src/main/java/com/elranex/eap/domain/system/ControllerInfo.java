/*
 * A MongoDB document of the controllerSetting collection pairing its own _id with a separate
 * controllerId string. The two are distinct fields, so finding a record by controllerId needs a
 * query on that field, not findById.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The identity of this controller: its id (a single record).
 */
@Document(collection = "controllerSetting")
public class ControllerInfo {

    @Id
    private String id;
    /**
     * Null until set; no format is checked here.
     */
    private String controllerId;

    public ControllerInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
