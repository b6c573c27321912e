/*
 * Stores one day's totals for a site in the statdaily collection: the traffic and the highest
 * client count of that day. It is a plain data holder with no logic, read by Jackson with unknown
 * properties ignored.
 */
package com.elranex.eap.domain.eap;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Daily aggregates of one site: the traffic and the most clients of one day.
 * Stored in the "statdaily" collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(collection = "statdaily")
public class StatRADaily {
    @Id
    private String id;
    private String site;
    /**
     * daytime is a primitive long, 0 when unset; this class neither fixes its unit nor rounds it
     * to a day boundary.
     */
    private long daytime;
    private long traffic;
    /**
     * maxClients is an int, so it reads as 0 when a document lacks it.
     */
    private int maxClients;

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

    public long getDaytime() {
        return daytime;
    }

    public void setDaytime(long daytime) {
        this.daytime = daytime;
    }

    public long getTraffic() {
        return traffic;
    }

    public void setTraffic(long traffic) {
        this.traffic = traffic;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public void setMaxClients(int maxClients) {
        this.maxClients = maxClients;
    }
}
