/*
 * A MongoDB document of the stat collection with two boolean flags beside its id. Nothing here
 * ties one flag to the other, so any of the four combinations can be stored.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Start-up state of the controller: whether the database was initialized and the setup wizard
 * completed.
 */
@Document(collection = "stat")
public class Stat {

    @Id
    private String id;
    /**
     * Primitives: both are false on a new object and when a stored document lacks the key.
     */
    private boolean initialized;
    private boolean configured;

    public Stat() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
