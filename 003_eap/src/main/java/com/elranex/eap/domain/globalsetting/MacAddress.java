package com.elranex.eap.domain.globalsetting;

import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One address of a MAC filter list.
 * Stored in the "macAddress" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "macAddress")
public class MacAddress {
    private String nameForold;
    private String site;
    /**
     * Spring Data does not generate Integer ids, so the id must be set before saving. Because
     * equals compares it, two entries with the same address but ids 3 and 4 are not equal.
     */
    @Id
    private Integer id;
    private String address;
    private Integer filterId;
    private String description;

    /**
     * Two entries are equal when every stored field, the id included, is equal; nameForold, which
     * only carries the list name into the message sent to the APs, is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MacAddress that = (MacAddress) o;
        return Objects.equals(id, that.id) && Objects.equals(site, that.site)
                && Objects.equals(address, that.address) && Objects.equals(filterId, that.filterId)
                && Objects.equals(description, that.description);
    }

    /**
     * Hashes exactly the fields equals compares, so equal entries hash alike. A field added to one
     * must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, site, address, filterId, description);
    }

    public String getNameForold() {
        return nameForold;
    }

    public void setNameForold(String nameForold) {
        this.nameForold = nameForold;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getFilterId() {
        return filterId;
    }

    public void setFilterId(Integer filterId) {
        this.filterId = filterId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
