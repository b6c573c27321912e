/*
 * Stores one block of setting content for one access point in the "settingrecord" collection,
 * tagged with its place in the PENDING, SENDING, BACKUP status set.
 */
package com.elranex.eap.domain.record;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document (collection = "settingrecord")
public class SettingRecord {

    @Id
    private String id;
    // Indexed so every record for one access point can be found by its MAC.
    @Indexed
    private String apMac;
    private String content;
    private SettingStatus status;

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
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public SettingStatus getStatus() {
        return status;
    }
    public void setStatus(SettingStatus status) {
        this.status = status;
    }


    // No-argument constructor that mapping frameworks can use to build instances when reading.
    public SettingRecord(){}


    // Leaves id null, so MongoDB assigns one when the record is first saved.
    public SettingRecord(String apMac, String content, SettingStatus status) {
        this.apMac = apMac;
        this.content = content;
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including the full content string.
        return ToStringBuilder.reflectionToString(this);
    }

    // Spring Data stores enum values by name, so renaming a constant stops older stored records
    // from mapping.
    public enum SettingStatus {

        PENDING,SENDING,BACKUP
    }

}
