package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Band steering settings of a site.
 * Stored in the shared "setting" collection, one document per site, told apart from the other
 * setting types by its key field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "setting")
public class BandSteering {
    /**
     * Maps to _id and is generated on save when null.
     */
    @Id
    private String id;
    private String site;
    /** kept apart from the other types in the setting collection by this key */
    private String key = "bandSteering";
    /**
     * The thresholds and maxFailures read as 0 when absent. Nothing here checks their ranges.
     */
    private int differenceThreshold;
    private int connectionThreshold;
    private int maxFailures;
    private boolean enable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key has a default value in its initializer. Spring Data sets only the fields a document
     * holds, so a stored document without a key still reads as bandSteering. Setting another key
     * removes the document from the bandSteering set.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public int getDifferenceThreshold() {
        return differenceThreshold;
    }

    public void setDifferenceThreshold(int differenceThreshold) {
        this.differenceThreshold = differenceThreshold;
    }

    public int getConnectionThreshold() {
        return connectionThreshold;
    }

    public void setConnectionThreshold(int connectionThreshold) {
        this.connectionThreshold = connectionThreshold;
    }

    public int getMaxFailures() {
        return maxFailures;
    }

    public void setMaxFailures(int maxFailures) {
        this.maxFailures = maxFailures;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Returns the same value as isEnable.
     */
    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
