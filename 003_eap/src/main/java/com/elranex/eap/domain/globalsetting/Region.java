/*
 * Holds the country setting of one site as a mutable MongoDB document with a String id.
 */
package com.elranex.eap.domain.globalsetting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The country whose wireless rules a site follows.
 * Stored in the "region" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "region")
public class Region {
    @Id
    private String id;
    private String site;
    private String country;

    /**
     * The no-argument constructor lets Jackson and Spring Data build an instance before filling
     * its fields.
     */
    public Region() {
    }

    /**
     * Sets only the country; id and site stay null until their setters are called.
     */
    public Region(String country) {
        this.country = country;
    }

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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
