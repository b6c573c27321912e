/*
 * Stores one JSON text under an id in the backupInitData collection; the class keeps it as an
 * opaque string and never parses it.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "backupInitData" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "backupInitData")
public class BackupInitData {
    @Id
    private String id;
    /**
     * A plain String, so checking that it is valid JSON is left to whoever writes or reads it.
     */
    private String jsonData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
