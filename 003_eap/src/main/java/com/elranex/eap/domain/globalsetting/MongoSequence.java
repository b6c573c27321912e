/*
 * Holds the current value of one named counter as a MongoDB document, a plain bean that only
 * stores and returns the value.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored in the "mongoSequence" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "mongoSequence")
public class MongoSequence {
    /** the name of the sequence, one document per name */
    @Id
    private String collName;
    /**
     * A primitive int, so a document without this field loads as 0, never null; nothing in this
     * class increments it.
     */
    private int sequence;

    public String getCollName() {
        return collName;
    }

    public void setCollName(String collName) {
        this.collName = collName;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
