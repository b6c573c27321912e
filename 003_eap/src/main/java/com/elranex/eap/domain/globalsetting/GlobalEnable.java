package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Site-wide switches: MAC filtering, scheduler, LEDs and the association mode.
 * Stored in the shared "setting" collection, one document per site, told apart from the other
 * setting types by its key field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "setting")
public class GlobalEnable {
    private String site;
    /**
     * Boxed, so a field missing from the stored document reads as null rather than false; callers
     * must tell null apart from false.
     */
    private Boolean macFilteringEnable;
    private Boolean schedulerEnable;
    private Boolean ledOn;
    /** kept apart from the other types in the setting collection by this key */
    private String key = "globalEnable";
    private String associationMode;
    /**
     * With a null String id, Spring Data MongoDB generates an ObjectId on the first save and
     * stores it as its hex text.
     */
    @Id
    private String id;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Boolean getMacFilteringEnable() {
        return macFilteringEnable;
    }

    public void setMacFilteringEnable(Boolean macFilteringEnable) {
        this.macFilteringEnable = macFilteringEnable;
    }

    public Boolean getSchedulerEnable() {
        return schedulerEnable;
    }

    public void setSchedulerEnable(Boolean schedulerEnable) {
        this.schedulerEnable = schedulerEnable;
    }

    public Boolean getLedOn() {
        return ledOn;
    }

    public void setLedOn(Boolean ledOn) {
        this.ledOn = ledOn;
    }

    public String getKey() {
        return key;
    }

    /**
     * A different key makes the saved document read as another setting type of the shared
     * collection.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getAssociationMode() {
        return associationMode;
    }

    public void setAssociationMode(String associationMode) {
        this.associationMode = associationMode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
