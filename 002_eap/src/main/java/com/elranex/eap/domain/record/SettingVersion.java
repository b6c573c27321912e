/*
 * Mongo-mapped record pairing an AP MAC with two integer configuration versions. Spring Data
 * rebuilds it through the no-argument constructor and setters. New records come from the
 * three-argument constructor with id left null, and Spring Data assigns an id on first save.
 */
package com.elranex.eap.domain.record;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The configuration version of one access point: the base version it holds and the current
 * version to send.
 */
@Document(collection = "settingVersion")
public class SettingVersion {

    @Id
    private String id;
    /**
     * The index has no unique flag, so nothing here stops two records from sharing one apMac.
     */
    @Indexed
    private String apMac;
    /**
     * Primitive int: a stored document lacking this field loads as 0, as does current.
     */
    private int base;
    private int current;

    public SettingVersion() {
    }

    public SettingVersion(String apMac, int base, int current) {
        this.apMac = apMac;
        this.base = base;
        this.current = current;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    public int getBase() {
        return base;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    @Override
    public String toString() {
        // Lists every field, including id, which stays null until the record is saved.
        return ToStringBuilder.reflectionToString(this);
    }
}
