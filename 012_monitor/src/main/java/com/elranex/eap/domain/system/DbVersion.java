/*
 * A MongoDB document of the dbVersion collection holding one version string beside its _id.
 */
package com.elranex.eap.domain.system;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The version of the controller that wrote the database (a single record, id "dbversion").
 */
@Document(collection = "dbVersion")
public class DbVersion {

    @Id
    private String id;
    /**
     * Stored as text, so two versions compare as strings unless the reader parses them; for
     * example "10" sorts before "9".
     */
    private String dbVersion;

    public DbVersion() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(String dbVersion) {
        this.dbVersion = dbVersion;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
