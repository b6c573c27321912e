/*
 * A mutable bean mapped to MongoDB; the list document itself stores only the name, site, id and
 * the address references.
 */
package com.elranex.eap.domain.globalsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A named MAC filter list of a site and its addresses, references to the "macAddress" documents.
 * Stored in the "stationMacList" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "stationMacList")
public class StationMacList {
    private String name;
    private String site;
    @Id
    private Integer id;
    /**
     * Saved as references only, so each MacAddress must already be saved with a non-null id,
     * because Spring Data does not save referenced objects for you; on load, each reference is
     * resolved by a query to the other collection.
     */
    @DBRef
    private List<MacAddress> addresseList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<MacAddress> getAddresseList() {
        return addresseList;
    }

    public void setAddresseList(List<MacAddress> addresseList) {
        this.addresseList = addresseList;
    }
}
