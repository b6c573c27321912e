package com.elranex.eap.domain.globalsetting;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A named schedule profile of a site: the list of its time ranges. Ids are numbers handed out
 * by the "profile" sequence.
 * Stored in the "profile" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "profile")
public class Profile {
    private String name;
    private String site;
    /**
     * Spring Data does not generate Integer ids, so the id must be set before the first save.
     */
    @Id
    private Integer id;
    private List<ProfileTime> timeList;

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

    public List<ProfileTime> getTimeList() {
        return timeList;
    }

    public void setTimeList(List<ProfileTime> timeList) {
        this.timeList = timeList;
    }
}
